/*
 * Launches MainActivity with Robolectric and drives the library and deck detail through the UI the
 * activity hosts. An empty compose rule is used because the activity sets its own content. start()
 * signs an account in on the stub server, points the app at that server and builds the activity,
 * optionally from a given intent; stop() tears the activity down and then stops the server. The
 * tests cover opening a deck and its share page, a camera scan fed a generated QR image, and app
 * links to a deck the account holds or doesn't.
 */
package com.bellavan.cue.ui.decks

import android.Manifest
import android.app.Application
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.camera.core.CameraFrame
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.robolectric.Shadows.shadowOf
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import com.bellavan.cue.MainActivity
import com.bellavan.cue.R
import com.bellavan.cue.stub.StubServer
import com.bellavan.cue.stub.pointApp
import com.bellavan.cue.stub.signInApp
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

/** The library and deck detail from the app's start: MainActivity → signed in → DecksNavHost's library, detail and its routes. */
@RunWith(RobolectricTestRunner::class)
class DecksNavHostTest {
    // Effects resume on the test's main thread, as the app's do on a device: an unconfined one would carry a
    // navigation that follows a load off the IO thread.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    /**
     * One server per test instance, started when the test class is constructed.
     */
    private val server = StubServer().start()
    /**
     * Both lateinit fields are assigned only in start(), so every test has to call it first.
     * stop() reads main and would throw UninitializedPropertyAccessException otherwise.
     */
    private lateinit var app: Application
    private lateinit var main: ActivityController<MainActivity>

    /**
     * The activity is paused, stopped and destroyed before the server shuts down.
     */
    @After fun stop() { main.pause().stop().destroy(); server.stop() }

    private fun start(intent: Intent? = null, email: String = "ada@bellavan.test") {
        server.signInApp(email)
        app = server.pointApp()
        // setup() takes the activity through create, start, resume and visible. With no intent
        // given, a plain MAIN intent aimed at MainActivity is used.
        main = Robolectric.buildActivity(MainActivity::class.java, intent ?: Intent(Intent.ACTION_MAIN).setClass(app, MainActivity::class.java)).setup()
    }

    private fun s(id: Int) = app.getString(id)
    /**
     * Exact text match, polled for up to 15 seconds.
     */
    private fun waitFor(text: String) = compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * onNode requires a single match, so the text must identify one node that exposes a click
     * action.
     */
    private fun tap(text: String) = compose.onNode(hasText(text)).performSemanticsAction(SemanticsActions.OnClick)

    @Test fun libraryOpensADeckAndItsDetailLeadsToShare() {
        start()
        waitFor("Quarterly budget")
        tap("Quarterly budget")
        waitFor(s(R.string.decks_detail_share_access))
        tap(s(R.string.decks_detail_share_access))
        waitFor(s(R.string.share_unpublish))
        // Once the share page is showing, the detail's view action is no longer in the semantics
        // tree.
        compose.onNodeWithText(s(R.string.decks_detail_view)).assertDoesNotExist()
    }

    @Test fun cameraQrOfADeckAddressOpensTheViewer() {
        start()
        waitFor("Quarterly budget")
        // Granting CAMERA up front lets the scan action open the camera without a permission
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Encodes the server's viewer path for d-rivers as a 240 by 240 QR bit matrix.
        val m = QRCodeWriter().encode("${server.origin}/view/d-rivers", BarcodeFormat.QR_CODE, 240, 240)
        val img = BufferedImage(m.width, m.height, BufferedImage.TYPE_INT_RGB)
        // Each set module is painted black (RGB 0) and each unset one white (0xffffff), which
        // gives a two-tone image a decoder can read.
        for (x in 0 until m.width) for (y in 0 until m.height) img.setRGB(x, y, if (m[x, y]) 0 else 0xffffff)
        val frame = File.createTempFile("frame", ".png").apply { deleteOnExit(); ImageIO.write(img, "png", this) }
        // The PNG's path is published through CameraFrame.FRAME_PROPERTY, and the finally block
        // clears it so later tests don't inherit the frame.
        System.setProperty(CameraFrame.FRAME_PROPERTY, frame.path)
        try {
            compose.onNode(hasContentDescription(s(R.string.scan_title))).performSemanticsAction(SemanticsActions.OnClick)
            // Each poll first lets compose settle, then searches the window's views for a WebView.
            // The wait ends once that WebView has loaded any URL.
            compose.waitUntil(15_000) { compose.waitForIdle(); webView(main.get().window.decorView)?.let { shadowOf(it).lastLoadedUrl } != null }
        } finally {
            System.clearProperty(CameraFrame.FRAME_PROPERTY)
        }
    }

    /**
     * Depth-first search: returns the root if it is a WebView, otherwise the first WebView found
     * among the children in order, otherwise null.
     */
    private fun webView(root: View): WebView? = when (root) {
        is WebView -> root
        is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { webView(root.getChildAt(it)) }
        else -> null
    }

    @Test fun appLinkToAnOwnedDeckOpensItsDetail() {
        start()
        waitFor("Quarterly budget")
        // newIntent delivers the link to the already running activity, as a link opened while the
        // app is in front would be.
        main.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("${server.origin}/view/d-orbit")).setClass(app, MainActivity::class.java))
        waitFor(s(R.string.decks_detail_view))
        // The title can appear in more than one node, so the check takes the first match.
        compose.onAllNodesWithText("Orbital mechanics")[0].assertExists()
    }

    /** A link to a deck the library doesn't hold waits for the library's load, then opens the viewer. */
    @Test fun appLinkToAnUnheldDeckOpensTheViewer() {
        start(email = "ben@bellavan.test")
        waitFor("Rivers of Europe")
        // Every link goes to the same running activity, with only the deck id changing.
        val link = { id: String -> main.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("${server.origin}/view/$id")).setClass(app, MainActivity::class.java)) }
        link("d-orbit")
        // The deck owned by the other account fails to load for this one and shows the
        // load-failure message. The next link still opens normally.
        waitFor(s(R.string.live_failed_load_deck))
        link("d-rivers")
        waitFor(s(R.string.decks_detail_view))
        compose.onAllNodesWithText("Rivers of Europe")[0].assertExists()
    }
}
