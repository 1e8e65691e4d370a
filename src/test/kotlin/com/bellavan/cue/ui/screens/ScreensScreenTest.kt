/*
 * Runs the whole app through MainActivity against a stub server. It signs in, opens the screens
 * list from the library, pastes a screen's add link into the scanner and names the screen. It then
 * checks that the server recorded the label and the owner. Next it writes a grant on the server
 * side, checks that the detail page shows the grantee, and goes back to the list. Every step waits
 * on visible text, so the checks follow the UI rather than fixed delays.
 */
package com.bellavan.cue.ui.screens

import android.app.Application
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.bellavan.cue.MainActivity
import com.bellavan.cue.R
import com.bellavan.cue.stub.StubScreenGrant
import com.bellavan.cue.stub.StubServer
import com.bellavan.cue.stub.pointApp
import com.bellavan.cue.stub.screenDevice
import com.bellavan.cue.stub.screens
import com.bellavan.cue.stub.signInApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

/** Screens from the library: the screens list, a screen added by the pairing code it shows, named, then listed. */
@RunWith(RobolectricTestRunner::class)
class ScreensScreenTest {
    /**
     * The empty compose rule hosts no activity of its own. It attaches to the MainActivity the
     * test launches.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val server = StubServer().start()
    private lateinit var app: Application
    private lateinit var main: ActivityController<MainActivity>

    /**
     * Takes the activity through pause, stop and destroy before stopping the server.
     */
    @After fun stop() { main.pause().stop().destroy(); server.stop() }

    private fun s(id: Int) = app.getString(id)
    /**
     * Waits up to 15 seconds for at least one node with exactly this text; waitUntil throws if
     * none appears.
     */
    private fun waitFor(text: String) = compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Clicks through the semantics action rather than a touch. onNode expects exactly one node to
     * carry the text.
     */
    private fun tap(text: String) = compose.onNode(hasText(text)).performSemanticsAction(SemanticsActions.OnClick)

    @Test fun addByCodeNameAndSeeItListed() {
        // Signing in and pointing the app both happen before the activity is built, so it starts
        // against the stub server as a signed-in account.
        server.signInApp()
        app = server.pointApp()
        main = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN).setClass(app, MainActivity::class.java)).setup()
        // A library deck title showing up marks the signed-in library as loaded.
        waitFor("Quarterly budget")
        compose.onNode(hasContentDescription(s(R.string.screens_title))).performSemanticsAction(SemanticsActions.OnClick)
        waitFor("Lobby")
        // The hall screen is not owned yet, so it must not be listed before it is added.
        compose.onNodeWithText("Hall display").assertDoesNotExist()

        // The hall screen's code, as its QR carries it, through the scanner's paste field.
        tap(s(R.string.screens_scan_a_screen))
        // pair() runs while the string is built, so the code is taken from the device just before
        // pasting.
        compose.onNode(hasSetTextAction()).performTextInput("${server.origin}/screens/add?code=${server.screenDevice("scr-hall").pair()}")
        tap(s(R.string.scan_use_link))
        waitFor(s(R.string.screens_name_this_screen))
        compose.onNode(hasSetTextAction()).performTextReplacement("Hall")
        tap(s(R.string.common_save))
        waitFor(s(R.string.screens_open_this_screen))
        assertEquals("Hall", server.screens.screens.getValue("scr-hall").label)
        assertEquals("ada@bellavan.test", server.screens.screens.getValue("scr-hall").owner)

        // Its detail page, whose people say who, then back to the list, where it stands under its new name.
        server.screens.screens.getValue("scr-hall").grants["ben@bellavan.test"] = StubScreenGrant("ben@bellavan.test", "present", null)
        tap(s(R.string.screens_open_this_screen))
        waitFor(s(R.string.screens_identify))
        waitFor("ben@bellavan.test")
        // Goes back through the activity's dispatcher, the same path a system back takes.
        main.get().onBackPressedDispatcher.onBackPressed()
        waitFor(s(R.string.screens_scan_a_screen))
        waitFor("Hall")
    }
}
