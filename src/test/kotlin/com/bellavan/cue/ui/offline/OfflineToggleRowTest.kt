/*
 * Checks that turning on "Keep offline" for deck "d-orbit" stores a copy the app can serve itself.
 * The test points the app at a StubServer and signs in by planting a session cookie and
 * bootstrapping the session. It then reports a validated, unmetered network to every connectivity
 * callback already registered, and composes the row with the app graph supplied through
 * LocalAppGraph. After the click it waits for the offline store to mark the deck Available and
 * checks that the switch reads on. Last, it asks the store's interceptor for the stored version's
 * page and checks the status and the deck's title.
 */
package com.bellavan.cue.ui.offline

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.webkit.CookieManager
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performClick
import com.bellavan.cue.ComposeHostRule
import com.bellavan.cue.core.CueApplication
import com.bellavan.cue.core.offline.OfflineDeckState
import com.bellavan.cue.stub.SESSION_COOKIE
import com.bellavan.cue.stub.StubServer
import com.bellavan.cue.stub.pointApp
import com.bellavan.cue.stub.sessionFor
import com.bellavan.cue.ui.LocalAppGraph
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Offline copies from the deck page's "Keep offline" row through the app graph to the stand-in and the disk. */
@RunWith(RobolectricTestRunner::class)
class OfflineToggleRowTest {
    @get:Rule(order = 0) val host = ComposeHostRule()
    @get:Rule(order = 1) val compose = createComposeRule()
    /**
     * Started when the test instance is built, so every test method gets its own server, and
     * stop() shuts it after each one.
     */
    private val server = StubServer().start()

    @After fun stop() { server.stop() }

    @Test
    fun keepOfflineStoresTheDeckAndItOpensFromTheStore() {
        // The next line casts the returned application to CueApplication to reach its graph, so
        // this must return the app's CueApplication.
        val app = server.pointApp()
        val graph = (app as CueApplication).graph
        // The cookie is set before bootstrap() runs, so the session can be established from it.
        CookieManager.getInstance().setCookie(server.origin, "$SESSION_COOKIE=${server.sessionFor("ada@bellavan.test")}")
        // runBlocking holds the test until bootstrapping has finished, before any network or UI
        // step.
        runBlocking { graph.session.bootstrap() }
        // A validated Wi-Fi network arrives.
        val caps = ShadowNetworkCapabilities.newInstance().also { c ->
            listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED,
                NetworkCapabilities.NET_CAPABILITY_NOT_METERED).forEach { shadowOf(c).addCapability(it) }
        }
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Only callbacks the app has already registered receive this network, with id 1 and the
        // capabilities built above.
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(ShadowNetwork.newInstance(1), caps) }

        compose.setContent { CompositionLocalProvider(LocalAppGraph provides graph) { OfflineToggleRow("d-orbit") } }
        compose.onNode(isToggleable()).performClick()
        // Polls the store's state map for up to 10 s, because the copy is fetched and written off
        // the test thread.
        compose.waitUntil(10_000) { graph.offlineStore.states.value["d-orbit"] is OfflineDeckState.Available }
        compose.onNode(isToggleable()).assertIsOn()
        // The entry's versionId picks the host name of the page requested below.
        val entry = graph.offlineStore.storedEntry("d-orbit")!!
        // The page comes from the store's interceptor, not from the server, so a 200 with the
        // deck's title shows the copy held by the store serves the deck.
        val page = graph.offlineStore.interceptor.answer("https://${entry.versionId}.d-orbit.cue-artifact.localhost/")!!
        assertEquals(200, page.status)
        assertTrue(page.body.decodeToString().contains("Orbital mechanics"))
    }
}
