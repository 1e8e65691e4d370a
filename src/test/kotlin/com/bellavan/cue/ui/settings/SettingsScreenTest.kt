/*
 * Tests the settings screen composed on its own with a real AppGraph, bootstrapped against a stub
 * server. Each test calls open() first; it returns the graph so assertions can read preferences,
 * the offline store and the session. The tests cover four things: the reading language reaching
 * the server account, and the offline cap and bulk removal. They also cover sign-out through its
 * confirmation dialog, and a new server origin that a fresh graph picks up after the process is
 * killed.
 */
package com.bellavan.cue.ui.settings

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Process
import android.webkit.CookieManager
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.bellavan.cue.core.AppConfig
import com.bellavan.cue.core.AppGraph
import com.bellavan.cue.core.CueSession
import com.bellavan.cue.core.LanguageNames
import com.bellavan.cue.core.offline.OfflineDeckState
import com.bellavan.cue.stub.SESSION_COOKIE
import com.bellavan.cue.stub.StubServer
import com.bellavan.cue.stub.auth
import com.bellavan.cue.stub.sessionFor
import com.bellavan.cue.ui.LocalAppGraph
import com.bellavan.cue.ComposeHostRule
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowProcess

/** Settings through the settings screen, the app graph and the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsScreenTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    @get:Rule(order = 0) val host = ComposeHostRule()
    @get:Rule(order = 1) val compose = createComposeRule()
    private val server = StubServer().start()
    /**
     * Counts onBack calls; the sign-out test expects exactly one.
     */
    private var backs = 0

    @After fun stop() { server.stop() }

    /**
     * The origin override and cookie are set before AppGraph is built, so the graph reads them.
     * Bootstrap runs blocking, so the session is settled before the screen composes.
     */
    private fun open(): AppGraph {
        AppConfig.create(app).setServerOriginOverride(server.origin)
        CookieManager.getInstance().setCookie(server.origin, "$SESSION_COOKIE=${server.sessionFor("ada@bellavan.test")}")
        val graph = AppGraph(app)
        runBlocking { graph.session.bootstrap() }
        compose.setContent { CompositionLocalProvider(LocalAppGraph provides graph) { SettingsScreen(onBack = { backs++ }) } }
        return graph
    }

    @Test
    fun readingLanguageChangeIsSaved() {
        val graph = open()
        compose.onNodeWithText("Reading language").performClick()
        compose.onNodeWithText(LanguageNames.label("de")).performClick()
        // Waits for the local preference first. Then it checks that the server's copy of the
        // account prefs holds the same language code.
        compose.waitUntil(5_000) { graph.prefs.value.readingLang == "de" }
        assertEquals("de", server.auth.account("ada@bellavan.test").prefs["readingLang"]?.jsonPrimitive?.content)
    }

    @Test
    fun offlineCapIsSetAndRemoveAllEmptiesTheStore() {
        val graph = open()
        // A validated Wi-Fi network, then a deck kept offline.
        val caps = ShadowNetworkCapabilities.newInstance().also { c ->
            listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED,
                NetworkCapabilities.NET_CAPABILITY_NOT_METERED).forEach { shadowOf(c).addCapability(it) }
        }
        // Every registered network callback is told the network now has these capabilities, so
        // whatever in the graph watches connectivity sees them.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks
            .forEach { it.onCapabilitiesChanged(ShadowNetwork.newInstance(1), caps) }
        // Pinning is awaited so the deck's state is settled before the assertion that follows.
        runBlocking { graph.offlineStore.setPinned("d-orbit", true) }
        assertTrue(graph.offlineStore.states.value["d-orbit"] is OfflineDeckState.Available)

        // performScrollTo brings the option into view in the scrolling settings list before the
        // click.
        compose.onNodeWithText("2 GB").performScrollTo().performClick()
        // 2 GB is checked as 2 000 000 000 bytes, a decimal gigabyte.
        compose.waitUntil(5_000) { graph.offlineStore.cap == 2_000_000_000L }
        compose.onNodeWithText("Remove all offline decks").performScrollTo().performClick()
        // This second click confirms the removal in the dialog.
        compose.onNodeWithText("Remove").performClick()
        // Removal must clear both the stored entry and the pin.
        compose.waitUntil(5_000) { graph.offlineStore.storedEntry("d-orbit") == null }
        assertFalse(graph.offlineStore.isPinned("d-orbit"))
    }

    @Test
    fun signOutAsksThenEndsTheSessionAndGoesBack() {
        val graph = open()
        compose.onNodeWithText("Sign out").performClick()
        compose.onNodeWithText("Sign out of Cue?").assertExists()
        // With the dialog up, two nodes carry the sign-out text; the test takes the second match
        // as the dialog's confirm button.
        compose.onAllNodesWithText("Sign out")[1].performClick()
        compose.waitUntil(5_000) { backs == 1 }
        assertEquals(CueSession.State.SignedOut, graph.session.state.value)
        // Signing out must also end the session on the server, leaving no sessions there.
        assertTrue(server.auth.sessions.isEmpty())
    }

    @Test
    fun serverOriginIsSavedAndUsedAfterRelaunch() {
        open()
        val other = StubServer().start()
        try {
            // Replaces the content of the only text field with the second server's origin.
            compose.onNode(hasSetTextAction()).performScrollTo().performTextReplacement(other.origin)
            compose.onNodeWithText("Relaunch").performScrollTo().performClick()
            // Relaunch must kill the process, and Robolectric's ShadowProcess records the kill
            // instead of dying.
            assertTrue(ShadowProcess.wasKilled(Process.myPid()))
            // The new process builds its graph on the saved origin.
            val relaunched = AppGraph(app)
            // A new AppGraph plays the relaunched process. The saved origin comes back with a
            // trailing slash added.
            assertEquals(other.origin + "/", relaunched.appConfig.appOrigin.toString())
            // The room origin only changes after an explicit refresh; after it, the room origin
            // also points at the second server.
            runBlocking { relaunched.refreshRoomOrigin() }
            assertEquals(other.origin + "/", relaunched.appConfig.roomOrigin.toString())
        } finally {
            // The second server is stopped even when an assertion fails.
            other.stop()
        }
    }
}
