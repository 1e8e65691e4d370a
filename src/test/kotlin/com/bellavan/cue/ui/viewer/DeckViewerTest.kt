/*
 * Runs DeckViewerScreen under Robolectric against a StubServer created with each test instance and
 * stopped after each test. open() points AppConfig at the server, puts a server session for the
 * chosen account into the WebView cookie store, bootstraps a fresh AppGraph, composes the screen
 * inside LocalAppGraph and then waits for the WebView's first load. The helpers find that WebView
 * in the view tree, post page messages through its JavaScript bridge by reflection, and build
 * requests to hand straight to its WebViewClient. Flipping shown takes the screen out of
 * composition and puts it back, which the tests use to check close beacons and grant reuse.
 */
package com.bellavan.cue.ui.viewer

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.bellavan.cue.ComposeHostRule
import com.bellavan.cue.R
import com.bellavan.cue.core.AppConfig
import com.bellavan.cue.core.AppGraph
import com.bellavan.cue.core.CueApplication
import com.bellavan.cue.core.Deck
import com.bellavan.cue.core.LanguageNames
import com.bellavan.cue.core.ViewerArrival
import com.bellavan.cue.core.ViewerCredentials
import com.bellavan.cue.core.offline.OfflineDownloadOutcome
import com.bellavan.cue.core.offline.OfflineStoreLogic
import com.bellavan.cue.stub.SESSION_COOKIE
import com.bellavan.cue.stub.StubServer
import com.bellavan.cue.stub.auth
import com.bellavan.cue.stub.pointApp
import com.bellavan.cue.stub.sessionFor
import com.bellavan.cue.stub.signInApp
import com.bellavan.cue.stub.viewer
import com.bellavan.cue.ui.LocalAppGraph
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The viewer against the stand-in: a deck reached by its link (`/view/{id}?k=`) by another account; a kept deck read offline. */
@RunWith(RobolectricTestRunner::class)
class DeckViewerTest {
    /**
     * Order 0 makes this rule wrap the compose rule, so whatever it sets up is in place before the
     * activity starts and is undone after it finishes.
     */
    @get:Rule(order = 0) val host = ComposeHostRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * Started as a field, so each test instance gets its own server with empty grants and view
     * events.
     */
    private val server = StubServer().start()
    /**
     * Read inside setContent; setting it to false removes DeckViewerScreen from composition, and
     * setting it to true composes a new one.
     */
    private val shown = mutableStateOf(true)

    @After fun stop() = server.stop()

    /**
     * The defaults open d-orbit as ben, arriving by share link with key sh-orbit; passing arrival
     * = null opens the deck with no arrival at all.
     */
    private fun open(
        email: String = "ben@bellavan.test",
        arrival: ViewerArrival? = ViewerArrival("d-orbit", null, ViewerCredentials(shareKey = "sh-orbit")),
    ) {
        val ctx = compose.activity
        AppConfig.create(ctx).setServerOriginOverride(server.origin)
        CookieManager.getInstance().setCookie(server.origin, "$SESSION_COOKIE=${server.sessionFor(email)}")
        val graph = AppGraph(ctx.applicationContext)
        runBlocking { graph.session.bootstrap() }
        compose.setContent {
            CompositionLocalProvider(LocalAppGraph provides graph) {
                if (shown.value) DeckViewerScreen(deck = Deck.stub("d-orbit"), onClose = {}, arrival = arrival, licensed = true)
            }
        }
        // webView() stays null until the screen's view is attached, so the wait covers both
        // attaching and the first load, for up to 10 s.
        compose.waitUntil(10_000) { webView()?.let { shadowOf(it).lastLoadedUrl } != null }
    }

    /**
     * Depth-first search in child order that returns the first WebView found, or null when the
     * tree holds none.
     */
    private fun webView(root: View = compose.activity.window.decorView): WebView? = when (root) {
        is WebView -> root
        is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { webView(root.getChildAt(it)) }
        else -> null
    }

    private fun loaded() = shadowOf(webView()!!).lastLoadedUrl

    /**
     * Always a main-frame GET with no headers, no redirect and no gesture; only the URL varies.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** What the page's engine posts through the bridge. */
    private fun pageReports(slide: Int) {
        // The bridge object is found by the name it was registered under; reflection is used
        // because only Any is known here, and isAccessible lets the call go through even if the
        // class is not public.
        val bridge = shadowOf(webView()!!).getJavascriptInterface("cueDeckReport") as Any
        bridge.javaClass.getMethod("postMessage", String::class.java).apply { isAccessible = true }
            .invoke(bridge, """{"type":"deck:report","payload":{"slideIndex":$slide,"stepIndex":0,"stepCount":1,"count":3,"lang":"en"}}""")
        // Bridge calls may post work to the main looper; idling it first and then Compose lets the
        // reported state reach the UI before the test looks for nodes.
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()
    }

    /**
     * The phase of each view event the server received, as plain strings in arrival order.
     */
    private fun phases() = server.viewer.viewEvents.map { (it["phase"] as JsonPrimitive).content }

    @Test fun loadsTheSignedArtifactFollowsTheBridgeAndBeacons() {
        open()
        // For origin/g/agr_x the path segments are [g, agr_x], so index 1 is the token that keys
        // server.viewer.grants.
        val token = Uri.parse(loaded()).pathSegments[1]
        assertTrue(loaded()!!.startsWith("${server.origin}/g/agr_"))
        assertTrue(server.viewer.grants.containsKey(token))

        pageReports(slide = 2)
        // slideIndex 2 of count 3 is expected to show as "3 / 3", since the report's index is
        // zero-based.
        compose.onNodeWithText("3 / 3").performClick()
        compose.onNodeWithText("Kepler's laws").performClick()
        // Choosing the slide titled Kepler's laws must reach the page as a deck:goto for index 1
        // through evaluateJavascript.
        assertTrue(shadowOf(webView()!!).lastEvaluatedJavascript.contains(""""deck:goto","slideIndex":1"""))
        compose.waitUntil(5_000) { "open" in phases() }

        // Dropping the screen from composition must produce a close view event.
        shown.value = false
        compose.waitForIdle()
        compose.waitUntil(5_000) { "close" in phases() }
    }

    @Test fun expiredAddressIsRemintedAndLanguagePickIsSaved() {
        open()
        val first = loaded()!!
        // An expiry of 0 makes every grant held so far count as expired.
        server.viewer.grants.values.forEach { it.expiresAtMs = 0 }
        val view = webView()!!
        // Calls the client on the UI thread with a 403 for the current URL, as the WebView would
        // report a rejected page.
        compose.runOnUiThread {
            shadowOf(view).webViewClient.onReceivedHttpError(view, request(first), WebResourceResponse("text/html", "utf-8", 403, "Forbidden", emptyMap(), null))
        }
        // A different URL means the screen asked for a new address after the 403.
        compose.waitUntil(10_000) { loaded() != first }
        val token = Uri.parse(loaded()).pathSegments[1]
        // The grant behind the new URL has a real expiry, so it was minted after the reset rather
        // than being one of the zeroed grants.
        assertNotEquals(0L, server.viewer.grants.getValue(token).expiresAtMs)

        compose.onNodeWithContentDescription(compose.activity.getString(R.string.viewer_language)).performClick()
        compose.onNodeWithText(LanguageNames.label("fr")).performClick()
        // The language pick must reach the account's readingLang preference on the server.
        compose.waitUntil(5_000) { server.auth.account("ben@bellavan.test").prefs["readingLang"] == JsonPrimitive("fr") }
        // The text between "lang": and the next brace; for ..."lang":"fr"} that is "fr" with its
        // quotes.
        assertEquals(""""fr"""", shadowOf(webView()!!).lastEvaluatedJavascript.substringAfter("\"lang\":").substringBefore("}"))
    }

    @Test fun libraryDeckReopensOnItsHeldGrant() {
        // Ada, with no arrival, so the deck is opened with no share link.
        open(email = "ada@bellavan.test", arrival = null)
        val first = loaded()!!
        assertTrue(first.startsWith("${server.origin}/g/agr_"))
        // Removing the screen and composing it again gives a fresh DeckViewerScreen that must load
        // the deck a second time.
        shown.value = false
        compose.waitForIdle()
        shown.value = true
        compose.waitForIdle()
        compose.waitUntil(10_000) { webView()?.let { shadowOf(it).lastLoadedUrl } != null }
        // The same URL and a single grant on the server mean the second opening reused the first
        // grant instead of minting another.
        assertEquals(first, loaded())
        assertEquals(1, server.viewer.grants.size)
    }

    @Test fun keptDeckIsServedFromDiskWithTheNetworkGone() {
        // pointApp's result is cast to CueApplication so the test can use the application's own
        // graph.
        val app = server.pointApp()
        val graph = (app as CueApplication).graph
        server.signInApp()
        runBlocking { graph.session.bootstrap() }
        // A validated Wi-Fi network, so the deck can be kept.
        val caps = ShadowNetworkCapabilities.newInstance().also { c ->
            listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED,
                NetworkCapabilities.NET_CAPABILITY_NOT_METERED).forEach { shadowOf(c).addCapability(it) }
        }
        // Hands the validated, unmetered capabilities to every registered callback under network
        // id 1.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.forEach { it.onCapabilitiesChanged(ShadowNetwork.newInstance(1), caps) }
        // Keeping the deck must report Stored while the server is still up.
        assertEquals(OfflineDownloadOutcome.Stored, runBlocking { graph.offlineStore.setPinned("d-orbit", true) })

        // With the server stopped before the screen is composed, whatever loads has to come from
        // the stored copy.
        server.stop()
        compose.setContent {
            CompositionLocalProvider(LocalAppGraph provides graph) { DeckViewerScreen(deck = Deck.stub("d-orbit"), onClose = {}, licensed = true) }
        }
        compose.waitUntil(10_000) { webView()?.let { shadowOf(it).lastLoadedUrl } != null }
        val entry = graph.offlineStore.storedEntry("d-orbit")!!
        // The loaded URL has to begin with the entry URL for the stored deck id and version.
        assertTrue(loaded()!!.startsWith(OfflineStoreLogic.entryUrl(entry.deckId, entry.versionId)!!))
        val view = webView()!!
        // A non-null answer from shouldInterceptRequest is the page served from disk; it must be a
        // 200 whose body holds the deck's title.
        val page = shadowOf(view).webViewClient.shouldInterceptRequest(view, request(loaded()!!))!!
        assertEquals(200, page.statusCode)
        assertTrue(page.data.readBytes().decodeToString().contains("Orbital mechanics"))
    }
}
