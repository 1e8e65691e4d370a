package com.bellavan.cue.ui.present

import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.viewinterop.AndroidView
import okhttp3.HttpUrl

/**
 * Android WebView hosting the AV companion page: media playback without a user gesture,
 * mic/camera granted ONLY to the app origin, the `cueAvNative` JavascriptInterface registered
 * BEFORE the URL loads, and start/stop/setKind driven by [AvCompanionController].
 */
@Composable
fun AvCompanionWebView(
    url: HttpUrl,
    appOrigin: HttpUrl,
    controller: AvCompanionController,
    onState: (AvLogic.CueAvState) -> Unit,
    modifier: Modifier = Modifier,
) {
    AndroidView(
        modifier = modifier.background(Color.Black),
        factory = { context ->
            WebView(context).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                // Lets the companion page start media without a tap.
                settings.mediaPlaybackRequiresUserGesture = false
                setBackgroundColor(android.graphics.Color.BLACK)
                overScrollMode = View.OVER_SCROLL_NEVER
                isVerticalScrollBarEnabled = false
                isHorizontalScrollBarEnabled = false
                // Always LTR regardless of the host app locale.
                layoutDirection = View.LAYOUT_DIRECTION_LTR
                // A plain WebViewClient keeps navigations inside this WebView instead of handing
                // them to another app.
                webViewClient = WebViewClient()
                // Grants mic and camera requests only from the app origin.
                webChromeClient = AvChromeClient(appOrigin)
                // Set before loading so controller calls reach this view; the bridge reads it
                // through the lambda, so it sees null after release.
                controller.webView = this
                // MUST be registered BEFORE loadUrl so the bridge object exists in the page's
                // own scripts from the first execution.
                addJavascriptInterface(
                    CueAvNativeBridge(appOrigin, { controller.webView }, onState),
                    "cueAvNative",
                )
                loadUrl(url.toString())
            }
        },
        onRelease = { webView ->
            controller.webView = null
            webView.destroy()
        },
    )
}
