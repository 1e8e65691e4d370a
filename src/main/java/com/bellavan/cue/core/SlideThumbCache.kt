package com.bellavan.cue.core

import android.content.Context
import coil3.ImageLoader
import coil3.Uri
import coil3.disk.DiskCache
import coil3.memory.MemoryCache
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import com.bellavan.cue.ui.present.SlideThumbKey
import com.bellavan.cue.ui.present.SlideThumbMisses
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okio.Path.Companion.toOkioPath

/**
 * Coil image loader for slide thumbnails with its own memory and disk cache
 * and a record of failed keys (`misses`).
 *
 * Network capped at 4 in flight via a dedicated dispatcher (maxRequests AND
 * maxRequestsPerHost); `requests` counts network requests.
 */
class SlideThumbCache(
    context: Context,
    base: OkHttpClient,
) {
    /**
     * Kept on the application context so the lazy loader never holds an Activity.
     */
    private val appContext = context.applicationContext
    val misses = SlideThumbMisses()
    private val requests = AtomicInteger(0)

    val networkRequests: Int get() = requests.get()

    /** Lazy: built on first use of the loader's network fetcher. */
    private val client: OkHttpClient by lazy {
        base.newBuilder()
            .dispatcher(Dispatcher().apply {
                // Both caps are set because OkHttp's per-host default (5) would otherwise allow
                // more than 4 to one host.
                maxRequests = 4
                maxRequestsPerHost = 4
            })
            .addInterceptor {
                // Application interceptor, so each call counts once even with redirects;
                // disk-cache hits never reach it.
                requests.incrementAndGet()
                it.proceed(it.request())
            }
            .build()
    }

    /** Lazy: one disk cache for the process, built on first thumbnail use. */
    val loader: ImageLoader by lazy {
        ImageLoader.Builder(appContext)
            .components {
                // The lambda defers building the client until the first network fetch.
                add(OkHttpNetworkFetcherFactory(callFactory = { client }),
                    Uri::class)
            }
            .memoryCache { MemoryCache.Builder().maxSizePercent(appContext, 0.05).build() }
            .diskCache {
                DiskCache.Builder()
                    .directory(appContext.cacheDir.resolve("slide-thumbs").toOkioPath())
                    .maxSizeBytes(33_554_432L)
                    .build()
            }
            .build()
    }

    /**
     * Status is null when the failure had no HTTP response.
     */
    fun failed(
        key: SlideThumbKey,
        status: Int?,
    ) {
        misses.record(key, status)
    }

    /** On signout clear slide-thumb bytes: memory + disk caches and the
     *  in-memory miss map. */
    fun signedOut() {
        misses.clear()
        // Reading loader here builds it if no thumbnail was loaded yet.
        loader.memoryCache?.clear()
        loader.diskCache?.clear()
    }

    companion object {
        const val MAX_DISK_BYTES = 33_554_432L
        const val DIR = "slide-thumbs"
    }
}
