/*
 * Drives the scan view end to end against a running stub server. It sets the app config's origin,
 * plants a session cookie, bootstraps the graph's session and then composes ScanView under
 * LocalAppGraph. Pasting a cast link and tapping the use-link action leads to a deck list. Picking
 * a deck must bind the stub screen's cast to that deck. It must also call the second ScanView
 * callback exactly once with the deck, the room and the shared flag.
 */
package com.bellavan.cue.ui.scan

import android.app.Application
import android.webkit.CookieManager
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.bellavan.cue.R
import com.bellavan.cue.core.AppConfig
import com.bellavan.cue.core.AppGraph
import com.bellavan.cue.stub.SESSION_COOKIE
import com.bellavan.cue.stub.StubServer
import com.bellavan.cue.stub.screens
import com.bellavan.cue.stub.sessionFor
import com.bellavan.cue.ui.LocalAppGraph
import com.bellavan.cue.ComposeHostRule
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A pasted screen cast code leads through the deck picker to a claim the stand-in records. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ScanViewTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * JUnit treats a higher rule order as inner, so the host rule wraps the compose rule.
     */
    @get:Rule(order = 0) val host = ComposeHostRule()
    @get:Rule(order = 1) val compose = createComposeRule()
    private val server = StubServer().start()

    @After fun stop() { server.stop() }

    @Test fun pastedCastCodeClaimsTheScreenForThePickedDeck() {
        AppConfig.create(app).setServerOriginOverride(server.origin)
        CookieManager.getInstance().setCookie(server.origin, "$SESSION_COOKIE=${server.sessionFor("ada@bellavan.test")}")
        val graph = AppGraph(app).also { g -> runBlocking { g.session.bootstrap() } }
        // The first stub screen gets the nonce that the pasted link carries in its s parameter, so
        // the claim lands on this screen.
        val screen = server.screens.screens.values.first().apply { castNonce = "nonce-1" }
        val presented = mutableListOf<String>()
        compose.setContent {
            CompositionLocalProvider(LocalAppGraph provides graph) {
                // Only the second callback records anything. It flattens each call into
                // deck@room/shared so the final assertion compares plain strings.
                ScanView({}, { deck, room, shared -> presented += "$deck@$room/$shared" }, { _, _ -> }, { _, _, _ -> })
            }
        }
        compose.onNode(hasSetTextAction()).performTextInput("${server.origin}/cast?s=nonce-1")
        compose.onNodeWithText(app.getString(R.string.scan_use_link)).performSemanticsAction(SemanticsActions.OnClick)
        // The deck list arrives asynchronously after the link is used, so the test polls the
        // semantics tree for up to ten seconds before tapping.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Orbital mechanics").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Orbital mechanics").performSemanticsAction(SemanticsActions.OnClick)
        // Calling waitForIdle inside the condition lets pending composition and effects run
        // between checks, so the callback gets a chance to fire.
        compose.waitUntil(10_000) { compose.waitForIdle(); presented.isNotEmpty() }
        // The screen's cast must exist after the pick. The presentation must name the cast's own
        // room and must not be shared.
        val cast = screen.cast!!
        assertEquals("d-orbit", cast.deckId)
        assertEquals(listOf("d-orbit@${cast.roomId}/false"), presented)
    }
}
