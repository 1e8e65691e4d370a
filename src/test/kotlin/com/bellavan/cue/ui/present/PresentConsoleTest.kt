/*
 * Exercises the presenter console's screen against a StubServer in two areas: the audio/video
 * companion page and the screens sheet. present() points the config at the server, plants the
 * session cookie and builds an AppGraph. It then composes PresentView around one remembered
 * PresentModel and blocks until the model is Ready and holds authority; each test calls it first.
 * The AV test finds the companion page's WebView by walking the activity's views. It plays the
 * page's side by calling the registered JavaScript bridge through reflection, then checks which
 * script the console evaluates and which permission requests it grants. The screens tests click
 * through the sheet and wait on the server's screen records.
 */
package com.bellavan.cue.ui.present

import android.Manifest
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.bellavan.cue.ComposeHostRule
import com.bellavan.cue.R
import com.bellavan.cue.core.AppConfig
import com.bellavan.cue.core.AppGraph
import com.bellavan.cue.core.Deck
import com.bellavan.cue.core.LanguageNames
import com.bellavan.cue.core.RoomClient
import com.bellavan.cue.stub.SESSION_COOKIE
import com.bellavan.cue.stub.StubServer
import com.bellavan.cue.stub.screens
import com.bellavan.cue.stub.sessionFor
import com.bellavan.cue.ui.LocalAppGraph
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import java.net.URL
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** From the console: the AV companion and the screens sheet (one screen, a machine's screens), against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class PresentConsoleTest {
    /**
     * Order 0 makes ComposeHostRule the outer rule, so it wraps the compose rule's setup and
     * teardown.
     */
    @get:Rule(order = 0) val host = ComposeHostRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()
    private val server = StubServer().start()
    /**
     * Property initialisers run top to bottom, so the server is already started when this session
     * is minted from it.
     */
    private val session = server.sessionFor("ada@bellavan.test")
    /**
     * Assigned inside remember when present() composes; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var model: PresentModel

    @After fun stop() = server.stop()

    private fun str(id: Int) = compose.activity.getString(id)

    private fun present() {
        val ctx = compose.activity
        // The origin override and the cookie are both set before the graph is built on the next
        // lines.
        AppConfig.create(ctx).setServerOriginOverride(server.origin)
        CookieManager.getInstance().setCookie(server.origin, "$SESSION_COOKIE=$session")
        val graph = AppGraph(ctx.applicationContext)
        compose.setContent {
            CompositionLocalProvider(LocalAppGraph provides graph) {
                val scope = rememberCoroutineScope()
                // remember keeps a single model across recompositions, so the model field keeps
                // pointing at the instance the view shows.
                val m = remember {
                    // The room client's own scope runs on Default: the compose rule doesn't drive the main dispatcher.
                    PresentModel(
                        api = graph.api, appConfig = graph.appConfig, roomClient = RoomClient(graph.httpClient, graph.commandsClient, mainDispatcher = Dispatchers.Default),
                        deck = Deck.stub("d-orbit"), scope = scope, appContext = ctx.applicationContext,
                        persistentStore = graph.activePresentation, prefs = graph.prefs, consoleRoomOverride = null,
                        asksApi = graph.asksApi, latencyTimelines = graph.timelines, initialDetail = null,
                        captionClient = graph.captionClient, heldGrants = graph.heldGrants, offlineStore = graph.offlineStore, grantee = false,
                    ).also { model = it }
                }
                PresentView(m, onClose = {}, onAddScreen = {})
            }
        }
        // Both conditions must hold: a ready phase alone does not mean the console has claimed the
        // room's authority.
        compose.waitUntil(15_000) { model.phase == PresentModel.Phase.Ready && model.holdsAuthority }
    }

    /**
     * Depth first over the view tree. The WebView branch comes first because a WebView is also a
     * ViewGroup; with the order swapped, the function would descend into its children and never
     * list the WebView itself.
     */
    private fun webViews(root: View = compose.activity.window.decorView): List<WebView> = when (root) {
        is WebView -> listOf(root)
        is ViewGroup -> (0 until root.childCount).flatMap { webViews(root.getChildAt(it)) }
        else -> emptyList()
    }

    /** What the companion page's script reports through its bridge. */
    private fun pageReports(view: WebView, camOn: Boolean) {
        // The bridge's class is not visible to the test, so its onState method is found and
        // invoked by reflection.
        val bridge = shadowOf(view).getJavascriptInterface("cueAvNative") as Any
        // The state is sent as one JSON string with only camOn varying, so each call flips the
        // console between camera and audio-only.
        bridge.javaClass.getMethod("onState", String::class.java).apply { isAccessible = true }.invoke(
            bridge, """{"micOn":true,"camOn":$camOn,"broadcasting":true,"mediaState":"connected","detail":"","capture":"on"}""",
        )
        // Idling the main looper runs work the bridge call posted there, and waitForIdle then lets
        // compose apply the new state.
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()
    }

    /**
     * granted stays null until the client answers. A grant records the resources given and a deny
     * records an empty array, so an empty result does not tell a deny from an empty grant.
     */
    private fun request(origin: String) = object : PermissionRequest() {
        var granted: Array<String>? = null
        override fun getOrigin(): Uri = Uri.parse(origin)
        // Three resources are asked for, and the check on 195 expects only audio and video back,
        // so the protected media id must be dropped.
        override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE, RESOURCE_PROTECTED_MEDIA_ID)
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { granted = emptyArray() }
    }

    @Test fun avCompanionPageTurnsTheCameraOnAndOff() {
        present()
        // The app's own microphone and camera permissions are granted before the start click that
        // opens the page.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        compose.onNodeWithContentDescription(str(R.string.present_av_start_description)).performClick()
        // The page loads asynchronously, so the test waits for any WebView whose last URL contains
        // "/av?".
        compose.waitUntil(5_000) { webViews().any { shadowOf(it).lastLoadedUrl?.contains("/av?") == true } }
        val view = webViews().first { shadowOf(it).lastLoadedUrl?.contains("/av?") == true }
        val url = shadowOf(view).lastLoadedUrl!!
        // The loaded URL must equal the model's avUrl.
        assertEquals(model.avUrl.toString(), url)
        // The stand-in serves the page for the presenter; it defines what the controller calls.
        val page = (URL(url).openConnection() as HttpURLConnection).apply { setRequestProperty("Cookie", "$SESSION_COOKIE=$session") }
        assertTrue(page.inputStream.readBytes().decodeToString().contains("window.__cueAvSetKind = function"))

        // With the camera reported on, the console offers the camera-off control clicked next.
        pageReports(view, camOn = true)
        compose.onNodeWithContentDescription(str(R.string.present_av_camera_off)).performClick()
        // The click is passed to the page as a script call that turns video off.
        assertTrue(shadowOf(view).lastEvaluatedJavascript.contains("__cueAvSetKind('video', false)"))
        pageReports(view, camOn = false)
        // After the page reports the camera off, the console shows the audio-only label and offers
        // the camera-on control.
        compose.onNodeWithText(str(R.string.present_av_audio_only)).assertExists()
        compose.onNodeWithContentDescription(str(R.string.present_av_camera_on)).performClick()
        assertTrue(shadowOf(view).lastEvaluatedJavascript.contains("__cueAvSetKind('video', true)"))

        // Microphone and camera go to the app's own origin only.
        val own = request(server.origin).also { shadowOf(view).webChromeClient.onPermissionRequest(it) }
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE), own.granted)
        // Any origin other than the server's own must get nothing; the !! fails the test if the
        // client neither grants nor denies.
        val other = request("https://elsewhere.example").also { shadowOf(view).webChromeClient.onPermissionRequest(it) }
        assertEquals(0, other.granted!!.size)
    }

    @Test fun screensSheetCastsFollowsAndEnds() {
        present()
        compose.onNodeWithText(str(R.string.present_control_screens)).performClick()
        // The sheet loads the screen list from the server, so the test waits for the "Lobby" entry
        // before clicking.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Lobby").fetchSemanticsNodes().isNotEmpty() }
        // Index 0 takes the first Cast button; the next lines expect scr-lobby to be cast, so the
        // sheet must list Lobby first.
        compose.onAllNodesWithText(str(R.string.present_screens_cast))[0].performClick()
        val lobby = server.screens.screens.getValue("scr-lobby")
        // Checked on the server's own record: the Lobby's cast must name this model's room.
        compose.waitUntil(5_000) { lobby.cast?.roomId == model.roomId }
        // The following title appears only once the screen has picked up the talk, hence the
        // longer 10 s wait.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(str(R.string.present_screens_following_title)).fetchSemanticsNodes().isNotEmpty() }

        // Opens the Lobby's language choice from its default label and picks French; the server's
        // cast then carries "fr".
        compose.onNodeWithText(str(R.string.present_screen_lang_default)).performClick()
        compose.onNodeWithText(LanguageNames.label("fr")).performClick()
        compose.waitUntil(5_000) { lobby.cast?.lang == "fr" }
        compose.onNodeWithText(str(R.string.present_screens_end_session)).performClick()
        // Ending the session clears the Lobby's cast on the server.
        compose.waitUntil(5_000) { lobby.cast == null }
    }

    @Test fun castToAllThenEndOnAll() {
        present()
        // Returns false rather than failing when the text is absent, so it can serve as a wait
        // condition.
        fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
        compose.onNodeWithText(str(R.string.present_control_screens)).performClick()
        compose.waitUntil(5_000) { shown(str(R.string.present_screens_cast_all)) }
        // The machine appears under one name, while its two screens are checked by id below.
        compose.onNodeWithText("Atrium wall").assertExists()

        compose.onNodeWithText(str(R.string.present_screens_cast_all)).performClick()
        // The two screen ids behind "Atrium wall"; one cast-to-all click must reach both.
        val wall = listOf("scr-wall-left", "scr-wall-right").map { server.screens.screens.getValue(it) }
        compose.waitUntil(5_000) { wall.all { it.cast?.roomId == model.roomId } }
        // Once both follow the talk the machine offers to end them all.
        compose.waitUntil(10_000) { shown(str(R.string.present_screens_end_all)) }
        compose.onNodeWithText(str(R.string.present_screens_end_all)).performClick()
        // Ending all clears the cast on both screens.
        compose.waitUntil(5_000) { wall.all { it.cast == null } }
    }
}
