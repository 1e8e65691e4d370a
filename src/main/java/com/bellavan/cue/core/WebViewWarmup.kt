package com.bellavan.cue.core

import android.content.Context
import android.os.Looper
import android.webkit.WebSettings

/**
 * Reduces the first WebView's cold start by resolving the default user agent on an idle
 * Looper message ahead of time. Runs at most once per process; the idle handler removes
 * itself after one fire.
 */
object WebViewWarmup {

    @Volatile
    private var warmed: Boolean = false

    fun warm(context: Context) {
        if (warmed) return
        warmed = true
        // The idle handler outlives the caller, so it keeps only the application context, never an
        // Activity.
        val appCtx = context.applicationContext
        // Runs on the calling thread's Looper, so warm must be called from a thread that has one.
        Looper.myQueue().addIdleHandler {
            // `getDefaultUserAgent` queries the WebView provider; doing it while idle
            // moves that cost off the first real WebView load.
            try {
                WebSettings.getDefaultUserAgent(appCtx)
            } catch (_: Throwable) {
                // Missing WebView provider on the device — the real WebView path will still
                // raise its own visible error.
            }
            false  // one-shot — Looper removes the handler after this returns false
        }
    }
}
