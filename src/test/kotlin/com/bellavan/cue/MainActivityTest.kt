/*
 * Drives MainActivity through Robolectric against a StubServer that the real CueApplication is
 * pointed at, so start-up, incoming links and the sign-in redirect all run through the app's own
 * graph. Each test launches the activity with a MAIN or VIEW intent and waits on Compose semantics
 * text. It then checks the session, the app config or the next activity recorded by the shadow
 * application. The local use helper pauses, stops and destroys each controller even when an
 * assertion throws, so no activity lingers into the next launch.
 */
package com.bellavan.cue

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.bellavan.cue.core.CaptionCatalogue
import com.bellavan.cue.core.CueApplication
import com.bellavan.cue.core.CueSession
import com.bellavan.cue.stub.StubServer
import com.bellavan.cue.stub.pointApp
import com.bellavan.cue.stub.signInApp
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app's start, links and the Google redirect intent through MainActivity and the real CueApplication. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * The server starts when the field is initialized, before pointApp on the next line reads its
     * origin; the After method stops it.
     */
    private val server = StubServer().start()
    private val app: Application = server.pointApp()
    private val graph = (app as CueApplication).graph

    @After fun stop() = server.stop()

    /**
     * A null argument gives an ACTION_MAIN launch with no URI, and any string becomes an
     * ACTION_VIEW intent carrying it as data. setup then takes the activity through create, start
     * and resume.
     */
    private fun launch(data: String? = null) =
        Robolectric.buildActivity(MainActivity::class.java, Intent(if (data == null) Intent.ACTION_MAIN else Intent.ACTION_VIEW)
            .setClass(app, MainActivity::class.java).apply { data?.let { setData(Uri.parse(it)) } }).setup()

    /**
     * Polls for up to 8 seconds until at least one node shows the text; waitUntil throws on
     * timeout, which fails the test.
     */
    private fun waitFor(text: String) = compose.waitUntil(8_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun startShowsSignInWhenSignedOutAndTheLibraryWithTheRoomOriginWhenSignedIn() {
        launch().use { waitFor(app.getString(R.string.signin_sign_in)) }
        server.signInApp()
        launch().use {
            waitFor("Orbital mechanics")
            // The room origin may still be null when the library first shows, so it gets its own
            // wait before the comparison.
            compose.waitUntil(5_000) { graph.appConfig.roomOrigin != null }
            assertEquals(server.origin.toHttpUrl(), graph.appConfig.roomOrigin)
            assertTrue(CaptionCatalogue.current.any { it.code == "ar" })
        }
    }

    @Test
    fun deckLinkOpensTheDeckAndOtherLinksOpenACustomTab() {
        server.signInApp()
        launch().use { controller ->
            waitFor("Orbital mechanics")
            controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("${server.origin}/view/d-orbit")).setClass(app, MainActivity::class.java))
            waitFor(app.getString(R.string.decks_detail_view))
            // A deck link on the server's origin is handled inside the app, so the shadow records
            // no external activity start.
            assertNull(shadowOf(app).nextStartedActivity)
            controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://elsewhere.example/docs")).setClass(app, MainActivity::class.java))
            assertEquals("https://elsewhere.example/docs", shadowOf(app).nextStartedActivity.dataString)
        }
        // A cold start by such a link opens it once; recreating the activity, as on rotation, doesn't reopen it.
        launch("https://elsewhere.example/docs").use { controller ->
            assertEquals("https://elsewhere.example/docs", shadowOf(app).nextStartedActivity.dataString)
            controller.recreate()
            assertNull(shadowOf(app).nextStartedActivity)
        }
    }

    @Test
    fun googleRedirectIntentIsRedeemedBySession() {
        val request = graph.session.beginGoogleAuth()
        // Redirects are not followed, so the first response's Location header (the redirect URI
        // carrying the sign-in result) can be handed to the activity as a VIEW link.
        val redirect = OkHttpClient.Builder().followRedirects(false).build()
            .newCall(Request.Builder().url(request.startUrl).build()).execute().use { it.header("Location")!! }
        launch(redirect).use {
            compose.waitUntil(8_000) { graph.session.state.value is CueSession.State.SignedIn }
            waitFor("Orbital mechanics")
            assertNull(shadowOf(app).nextStartedActivity)
        }
    }

    private fun <T> org.robolectric.android.controller.ActivityController<MainActivity>.use(block: (org.robolectric.android.controller.ActivityController<MainActivity>) -> T): T =
        try { block(this) } finally { pause().stop().destroy() }
}
