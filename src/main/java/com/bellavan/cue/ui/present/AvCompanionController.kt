/*
 * Holds the current WebView and runs JavaScript in it to start, stop or set media kinds in the
 * companion page. Each script checks that its function exists before calling it, and a null
 * webView makes every call do nothing.
 */
package com.bellavan.cue.ui.present

import android.webkit.WebView

/**
 * Kotlin -> companion control. Drives the `__cueAvStart` / `__cueAvStop` / `__cueAvSetKind`
 * calls exposed by the companion page.
 */
class AvCompanionController {
    companion object {
        const val START_SCRIPT = "window.__cueAvStart && window.__cueAvStart();"
    }

    /**
     * AvCompanionWebView sets this when it creates its view and clears it on release.
     */
    var webView: WebView? = null

    fun stop() {
        webView?.evaluateJavascript("window.__cueAvStop && window.__cueAvStop();", null)
    }

    fun start() {
        webView?.evaluateJavascript(START_SCRIPT, null)
    }

    fun setKind(kind: String, on: Boolean) {
        // Only these two literals pass, so kind can be placed into the script text unescaped.
        if (kind != "audio" && kind != "video") return
        webView?.evaluateJavascript(
            "window.__cueAvSetKind && window.__cueAvSetKind('$kind', $on);", null,
        )
    }
}
