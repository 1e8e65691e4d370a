package com.bellavan.cue

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import com.bellavan.cue.core.AppGraph
import com.bellavan.cue.core.AuthEndpoints
import com.bellavan.cue.core.CueApplication
import com.bellavan.cue.core.CueDeepLink
import com.bellavan.cue.ui.RootView
import com.bellavan.cue.ui.theme.CueTheme
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Lazy, so the cast runs on first use; an application that isn't a CueApplication throws
     * ClassCastException there.
     */
    private val graph: AppGraph by lazy { (application as CueApplication).graph }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Each URI goes to both handlers, but handleDeepLink skips native Google callbacks, so one
        // URI is either redeemed or routed as a link, never both.
        if (savedInstanceState == null) {
            handleAuthRedirect(intent?.data)
            handleDeepLink(intent?.data)   // cold start via a link
        }
        setContent {
            CueTheme {
                Surface(Modifier.fillMaxSize()) { RootView(graph, Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {   // warm start: a new link arrives
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of `intent` see this link, not the launch one.
        setIntent(intent)
        handleAuthRedirect(intent.data)
        handleDeepLink(intent.data)
    }

    private fun handleDeepLink(data: Uri?) {
        val uri = data ?: return
        // A native Google callback is an auth redirect, not a deep link.
        if (AuthEndpoints.parseNativeGoogleCallback(uri) != null) return
        val link = graph.deepLinks.receive(uri.toString(), graph.appConfig.appOrigin)
        // Only an Unsupported result opens the browser; any other result is left to
        // graph.deepLinks.
        if (link is CueDeepLink.Unsupported) openInBrowser(uri)
    }

    /** Links the app can't handle open in a Custom Tab. */
    private fun openInBrowser(uri: Uri) {
        try {
            // launchUrl throws ActivityNotFoundException when no app can show the URL; it is
            // swallowed below.
            CustomTabsIntent.Builder().build().launchUrl(this, uri)
        } catch (_: Exception) {
            // best effort — if the Custom Tab can't be shown, fail quietly.
        }
    }

    private fun handleAuthRedirect(data: Uri?) {
        val uri = data ?: return
        // A URI that isn't a native Google callback is ignored. The redemption runs in
        // lifecycleScope, so destroying the activity cancels it.
        val callback = AuthEndpoints.parseNativeGoogleCallback(uri) ?: return
        // Redeem the Google callback credentials with the session.
        lifecycleScope.launch { graph.session.redeemGoogleCallback(callback) }
    }
}
