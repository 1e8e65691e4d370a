/*
 * Composes SignInView inside a ComponentActivity, using the real graph from the application that
 * pointApp aims at a stub server. Each test first calls show(), which composes the view and taps
 * the sign-in entry. The email test types an address, asks for a code, waits for the code step and
 * enters the code the server issued. The Google test checks the Auth Tab intent's redirect host
 * and path, fetches the server's redirect itself and returns it as the tab's result. Both tests
 * end once the graph's session reaches the signed-in state.
 */
package com.bellavan.cue.ui.signin

import androidx.activity.ComponentActivity
import androidx.browser.auth.AuthTabIntent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import android.content.Intent
import android.net.Uri
import com.bellavan.cue.ComposeHostRule
import com.bellavan.cue.R
import com.bellavan.cue.core.AuthEndpoints
import com.bellavan.cue.core.CueApplication
import com.bellavan.cue.core.CueSession
import com.bellavan.cue.stub.StubServer
import com.bellavan.cue.stub.lastSignInCode
import com.bellavan.cue.stub.pointApp
import com.bellavan.cue.ui.LocalAppGraph
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The sign-in screen with the real graph, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class SignInViewTest {
    @get:Rule(order = 0) val host = ComposeHostRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()
    private val server = StubServer().start()
    /**
     * The application from pointApp is cast to CueApplication so the test reuses the app's own
     * graph.
     */
    private val graph = (server.pointApp() as CueApplication).graph

    @After fun stop() = server.stop()

    private fun text(id: Int) = compose.activity.getString(id)

    private fun show() {
        compose.setContent { CompositionLocalProvider(LocalAppGraph provides graph) { SignInView() } }
        compose.onNodeWithText(text(R.string.signin_sign_in)).performClick()
    }

    @Test
    fun emailCodeReachesTheSignedInState() {
        show()
        compose.onNode(hasSetTextAction()).performTextReplacement("ada@bellavan.test")
        compose.onNodeWithText(text(R.string.signin_email_me_a_code)).performClick()
        // The screen has reached the code step once three things hold: the server has issued a
        // code, exactly one text field remains, and the enter-code prompt shows.
        compose.waitUntil(5_000) { server.lastSignInCode() != null && compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 1 &&
            compose.onAllNodesWithTextCount(text(R.string.signin_enter_code)) > 0 }
        // No submit tap follows, so the view is expected to submit as soon as the code is entered.
        compose.onNode(hasSetTextAction()).performTextReplacement(server.lastSignInCode()!!)
        compose.waitUntil(5_000) { graph.session.state.value is CueSession.State.SignedIn }
        assertEquals(CueSession.State.SignedIn("ada@bellavan.test"), graph.session.state.value)
    }

    @Test
    fun googleAuthTabWatchesTheRedirectTheServerSends() {
        show()
        compose.waitUntil(5_000) { compose.onAllNodesWithTextCount(text(R.string.signin_continue_with_google)) > 0 }
        compose.onNodeWithText(text(R.string.signin_continue_with_google)).performClick()
        // Robolectric records the activity started for a result instead of opening a browser, and
        // that activity's intent is the Auth Tab launch.
        val started = shadowOf(compose.activity).nextStartedActivityForResult
        val tab = started.intent
        assertEquals(AuthEndpoints.NATIVE_REDIRECT_HOST, tab.getStringExtra(AuthTabIntent.EXTRA_HTTPS_REDIRECT_HOST))
        assertEquals(AuthEndpoints.NATIVE_REDIRECT_PATH, tab.getStringExtra(AuthTabIntent.EXTRA_HTTPS_REDIRECT_PATH))
        // The browser follows the start to the redirect and hands it back to the app.
        val redirect = OkHttpClient.Builder().followRedirects(false).build()
            .newCall(Request.Builder().url(tab.data.toString()).build()).execute().use { it.header("Location")!! }
        // The redirect URL comes back as an OK Auth Tab result carrying the URL as its data, the
        // way the browser hands it back.
        shadowOf(compose.activity).receiveResult(tab, AuthTabIntent.RESULT_OK, Intent().setData(Uri.parse(redirect)))
        compose.waitUntil(5_000) { graph.session.state.value is CueSession.State.SignedIn }
    }

    /**
     * Counts matching nodes without asserting, so it works inside waitUntil conditions where zero
     * matches is allowed.
     */
    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextCount(t: String) =
        onAllNodes(androidx.compose.ui.test.hasText(t)).fetchSemanticsNodes().size
}
