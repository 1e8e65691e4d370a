/*
 * Fetches a deck's offline manifest and downloads artifact bytes from the app origin, using one
 * client with caching disabled and its own timeouts. manifest builds a path from the deck id, the
 * caller's query and optional report counters, runs the GET on the IO dispatcher and maps status
 * codes and parse results onto ManifestResult. It never throws: any exception becomes Unreachable.
 * fetch instead throws OfflineStoreException.Io for a bad URL or any status other than 200.
 */
package com.bellavan.cue.core.offline

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * OkHttp-backed transport pointed at the app origin. Responses are never
 * cached; the manifest call and the artifact GET share one client.
 */
class CueOfflineTransport(
    private val appOrigin: HttpUrl,
    baseClient: OkHttpClient,
) : OfflineTransport {
    /**
     * The 10-minute call timeout caps the whole call, including the body read. The 30-second read
     * timeout applies to each socket read, so a large artifact can keep streaming as long as data
     * keeps arriving.
     */
    private val client =
        baseClient.newBuilder()
            .cache(null)
            .callTimeout(10, TimeUnit.MINUTES)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()

    override suspend fun manifest(deckId: String, query: String, report: OfflineReport?): ManifestResult =
        withContext(Dispatchers.IO) {
            var path = "/api/decks/$deckId/offline-manifest"
            val q = query
            // accept both "?a=b" and "a=b" inputs
            val params = mutableListOf<String>()
            // "?a=b" becomes "a=b", and "a=b" is kept as is. Both "?" and "" become null, so no
            // empty parameter segment is added.
            val trimmed = if (q.startsWith("?")) q.substring(1).takeIf { it.isNotEmpty() } else q.takeIf { it.isNotEmpty() }
            if (trimmed != null) params += trimmed
            if (report != null) {
                params += "stored=${report.stored}"
                params += "bytes=${report.bytes}"
                params += "opens=${report.opens}"
                params += "platform=android"
            }
            // For example, query "x=1" with a report gives
            // "/api/decks/<id>/offline-manifest?x=1&stored=…&bytes=…&opens=…&platform=android".
            if (params.isNotEmpty()) path += "?" + params.joinToString("&")

            val base = appOrigin
            // Because the path starts with "/", it replaces any path on the origin. A resolve that
            // yields null is reported as Unreachable rather than thrown.
            val url = base.resolve(path) ?: return@withContext ManifestResult.Unreachable
            val request =
                Request.Builder()
                    .url(url)
                    .get()
                    .header("Accept", "application/json")
                    .header("Cache-Control", "no-store")
                    .build()
            try {
                client.newCall(request).execute().use { resp ->
                    when (resp.code) {
                        in 200..299 -> {
                            val body = resp.body.string()
                            // A 2xx body that fails to decode is reported as Unreachable, the same
                            // as a network failure, never as Ok.
                            val m = try {
                                offlineStoreJson.decodeFromString<OfflineManifest>(body)
                            } catch (_: Exception) {
                                null
                            }
                            if (m == null) {
                                ManifestResult.Unreachable
                            } else {
                                ManifestResult.Ok(m)
                            }
                        }
                        404, 410 -> ManifestResult.Gone
                        401, 403 -> ManifestResult.Denied
                        else -> ManifestResult.Unreachable
                    }
                }
            } catch (_: Exception) {
                ManifestResult.Unreachable
            }
        }

    override suspend fun fetch(url: String): ByteArray =
        withContext(Dispatchers.IO) {
            // Unlike manifest, fetch reports every failure by throwing rather than returning a
            // result.
            val httpUrl = url.toHttpUrlOrNull() ?: throw OfflineStoreException.Io("bad artifact url")
            val request = Request.Builder().url(httpUrl).get().header("Cache-Control", "no-store").build()
            // Only an exact 200 is accepted, so any other 2xx status such as 204 or 206 also
            // throws.
            client.newCall(request).execute().use { resp ->
                if (resp.code != 200) throw OfflineStoreException.Io("artifact fetch status ${resp.code}")
                resp.body.bytes()
            }
        }
}
