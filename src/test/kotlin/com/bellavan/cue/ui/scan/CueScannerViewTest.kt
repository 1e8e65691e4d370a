/*
 * Tests CueScannerView end to end with camera frames and decoding driven from the test. filmQr
 * sets the code the camera sees. The view decodes frames with ML Kit's barcode client, routes the
 * text against the origin presenter.example and hands a CueScanResult to the callback, which keeps
 * it in result. open() grants or withholds the camera permission before composing. await() polls
 * while idling compose, because frames and decodes arrive from other threads. After each test the
 * frame system property is cleared, so one test's filmed code does not carry into the next.
 */
package com.bellavan.cue.ui.scan

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.camera.core.CameraFrame
import androidx.camera.core.FrameImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.bellavan.cue.R
import com.bellavan.cue.core.CueScanResult
import com.bellavan.cue.ComposeHostRule
import com.bellavan.cue.stub.filmQr
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The scanner films a QR image (camera stand-in), decodes it (ML Kit stand-in) and routes the code. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CueScannerViewTest {
    @get:Rule(order = 0) val host = ComposeHostRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>()
    private val origin = "https://presenter.example".toHttpUrl()
    /**
     * Stays null unless the view routes a code; the unknown-code test checks that it is still null
     * at the end.
     */
    private var result: CueScanResult? = null

    @After fun clear() { System.clearProperty(CameraFrame.FRAME_PROPERTY) }

    /**
     * With granted false nothing is granted, so the view has to ask for the camera.
     */
    private fun open(granted: Boolean = true) {
        if (granted) shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        rule.setContent { CueScannerView(origin, { result = it }, {}) }
    }

    /** The camera and decoder work on their own threads and answer on the main looper: let it run while waiting. */
    private fun await(done: () -> Boolean) {
        // A 10 s deadline. Each loop sleeps, then runs compose to idle so results posted to the
        // main looper reach the view.
        val until = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < until) { "timed out" }
            Thread.sleep(50)
            rule.waitForIdle()
        }
    }

    private fun text(id: Int) = rule.activity.getString(id)

    @Test fun filmedViewLinkIsRouted() {
        // A /view/ link on the origin's host routes to View with the deck id taken from the path.
        filmQr("https://presenter.example/view/d-orbit")
        open()
        await { result != null }
        assertEquals("d-orbit", (result as CueScanResult.View).deckId)
    }

    @Test fun filmedLiveRoomLinkIsRouted() {
        // The room and k query values become the Live result's room and key.
        filmQr("https://presenter.example/live/d-orbit?room=r1&k=key")
        open()
        await { result != null }
        assertEquals(CueScanResult.Live("d-orbit", "r1", "key"), result)
    }

    @Test fun unknownCodeShowsItsErrorThenScanAgain() {
        // Plain text that is not a link, so the view shows its not-a-link message and no result.
        filmQr("hello there")
        open()
        await { rule.onAllNodesWithTextExists(text(R.string.scan_not_cue_link)) }
        // Clearing the property stops further frames of the unknown code.
        System.clearProperty(CameraFrame.FRAME_PROPERTY)
        // Let frames already taken finish decoding before scanning again: the decoder answers in order, so a decode
        // queued behind theirs answers last.
        rule.waitForIdle()
        // A 1-by-1 frame decoded only for its completion; its result is never read.
        val marker = BarcodeScanning.getClient(BarcodeScannerOptions.Builder().build())
            .process(InputImage.fromMediaImage(FrameImage(CameraFrame(1, 1, IntArray(1), 0)), 0))
        await { marker.isComplete }
        // Scan again returns to the pointing prompt.
        rule.onNodeWithText(text(R.string.scan_again)).performClick()
        rule.onNodeWithText(text(R.string.scan_point_at_code)).assertExists()
        assertEquals(null, result)
    }

    @Test fun deniedCameraShowsItsMessageAndPaste() {
        open(granted = false)
        // The view has asked for the camera; this answer is fed back to the activity as a denial
        // from the system.
        val asked = shadowOf(rule.activity).lastRequestedPermission
        rule.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        rule.onNodeWithText(text(R.string.scan_camera_off)).assertExists()
        rule.onNodeWithText(text(R.string.scan_or_paste)).assertExists()
    }
}

/**
 * Returns whether any node has the text, without asserting, so await can poll on it without
 * throwing.
 */
private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextExists(t: String) =
    onAllNodes(androidx.compose.ui.test.hasText(t)).fetchSemanticsNodes().isNotEmpty()
