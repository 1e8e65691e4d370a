package com.bellavan.cue.ui.present

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * The native side of the A/V JavascriptInterface. Parsed state emissions are
 * forwarded to [deliver] on the main thread, but only while the web view's
 * current URL has the same origin as [appOrigin].
 */
internal class CueAvNativeBridge(
    private val appOrigin: HttpUrl,
    private val webViewRef: () -> WebView?,
    private val deliver: (AvLogic.CueAvState) -> Unit,
) {
    /**
     * WebView.url must be read on the main thread, so the check and the delivery both run through
     * this handler.
     */
    private val main = Handler(Looper.getMainLooper())

    /** Called by the page's JavaScript, off the main thread. */
    @JavascriptInterface
    fun onState(json: String?) {
        AvLogic.parseState(json)?.let { state ->
            // The origin is read from the web view's current URL on the main thread.
            main.post {
                // Read when the post runs, so a navigation in between is checked; no view or an
                // unparseable URL gives null.
                val sourceOrigin = webViewRef()?.url?.toHttpUrlOrNull()
                if (AvLogic.sameOrigin(sourceOrigin, appOrigin)) {
                    deliver(state)
                }
            }
        }
    }
}
