/*
 * Drives NewDeckScreen in Compose over the real AppGraph taken from the stub server's pointApp(),
 * with ComposeHostRule applied before the compose rule. show() signs in and sets the content with
 * LocalAppGraph provided. The tests then wait for text with waitFor, tap by text and, where
 * needed, read the stub server's author and decks state. The successful path copies and opens the
 * connect link, picks a template, waits for the streamed steps and opens the new deck. The other
 * tests cover a failing job and an empty template list.
 */
package com.bellavan.cue.ui.author

import android.content.ClipboardManager
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.bellavan.cue.ComposeHostRule
import com.bellavan.cue.R
import com.bellavan.cue.core.CueApplication
import com.bellavan.cue.stub.StubServer
import com.bellavan.cue.stub.StubTemplate
import com.bellavan.cue.stub.author
import com.bellavan.cue.stub.decks
import com.bellavan.cue.stub.pointApp
import com.bellavan.cue.stub.signInApp
import com.bellavan.cue.ui.LocalAppGraph
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** New deck from a template with the real graph, against the stand-in that builds the deck. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class NewDeckScreenTest {
    /**
     * Rule order 0 makes the host rule wrap the compose rule, so it is set up before the activity
     * launches.
     */
    @get:Rule(order = 0) val host = ComposeHostRule()
    // Effects resume on the test's main thread: an unconfined one carried a job's start off the IO thread into the
    // recomposer, which then touched the views from that thread.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())
    private val server = StubServer().start()
    private val graph = (server.pointApp() as CueApplication).graph
    /**
     * Counts onSaved calls. The first test expects exactly one, after the open-deck action is
     * tapped.
     */
    private var saved = 0

    @After fun stop() = server.stop()

    private fun show() {
        server.signInApp()
        compose.setContent { CompositionLocalProvider(LocalAppGraph provides graph) { NewDeckScreen(onClose = {}, onSaved = { saved++ }) } }
    }

    /**
     * Substring matching means any node whose text contains the string counts. The wait fails with
     * a timeout after 8 seconds.
     */
    private fun waitFor(text: String) = compose.waitUntil(8_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * Resolves resources through the launched activity, so the strings match the locale and
     * configuration the screen renders with.
     */
    private fun string(id: Int) = compose.activity.getString(id)

    @Test
    fun templateSubmittedStreamsItsStepsAndOpensTheNewDeck() {
        // Sets the author stub's step delay to 400 ms so the streamed steps arrive one at a time
        // instead of together.
        server.author.stepMs = 400
        show()
        waitFor("Lecture")
        tap(string(R.string.author_copy_link))
        val clip = compose.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The copy action puts the link on the system clipboard, and the first item of the primary
        // clip is read back.
        assertEquals("https://portal.example/connect", clip.primaryClip!!.getItemAt(0).text)
        tap("https://portal.example/connect")
        // Tapping the displayed link starts an activity whose data is that same link, read from
        // the shadow activity's started intents.
        assertEquals("https://portal.example/connect", shadowOf(compose.activity).nextStartedActivity.dataString)
        tap("Lecture")
        // The intermediate step line must appear before the created message, so the screen shows
        // progress as the job streams.
        waitFor("Slide 1: Today's topic")
        waitFor(string(R.string.author_deck_created))
        tap(string(R.string.author_open_deck))
        assertEquals(1, saved)
        // After the flow finishes, the server holds the new deck as a draft, owned by the account
        // show() signed in.
        assertTrue(server.decks.any { it.title == "Lecture" && it.owner == "ada@bellavan.test" && it.status == "draft" })
    }

    @Test
    fun failedJobShowsItsErrorAndTryAgainReturnsToTheTemplates() {
        // Inserting at index 0 puts this template first. Its only file has no headings, and the
        // job fails with the source-has-no-slides error.
        server.author.templates.add(0, StubTemplate("empty", "Empty outline", mapOf("slides.md" to "no headings here")))
        show()
        waitFor("Empty outline")
        tap("Empty outline")
        waitFor(string(R.string.author_create_failed))
        waitFor("The source has no slides.")
        // Try again brings the template list back, shown by the template's name reappearing.
        tap(string(R.string.common_try_again))
        waitFor("Empty outline")
    }

    @Test
    fun noTemplatesShowsTheEmptyState() {
        // The list is emptied before show(), so the screen's first load finds no templates at all.
        server.author.templates.clear()
        show()
        waitFor(string(R.string.author_no_templates))
    }
}
