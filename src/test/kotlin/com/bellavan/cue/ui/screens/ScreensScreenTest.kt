package com.bellavan.cue.ui.screens

import android.app.Application
import android.os.Looper
import android.webkit.CookieManager
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.bellavan.cue.ComposeHostRule
import com.bellavan.cue.core.AppConfig
import com.bellavan.cue.core.AppGraph
import com.bellavan.cue.stub.SESSION_COOKIE
import com.bellavan.cue.stub.StubServer
import com.bellavan.cue.stub.screenDevice
import com.bellavan.cue.stub.screens
import com.bellavan.cue.stub.sessionFor
import com.bellavan.cue.ui.LocalAppGraph
import com.bellavan.cue.ui.present.ScreenBookingsApi
import com.bellavan.cue.ui.present.ScreensApi
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J12 through the screens list and add-screen: a screen added by the code it shows, named, then listed. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ScreensScreenTest {
    @get:Rule(order = 0) val host = ComposeHostRule()
    @get:Rule(order = 1) val compose = createComposeRule()
    private val server = StubServer().start()

    @After fun stop() = server.stop()

    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun addByCodeNameAndSeeItListed() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        AppConfig.create(app).setServerOriginOverride(server.origin)
        CookieManager.getInstance().setCookie(server.origin, "$SESSION_COOKIE=${server.sessionFor("ada@bellavan.test")}")
        val graph = AppGraph(app)
        runBlocking { graph.session.bootstrap() }
        compose.setContent {
            CompositionLocalProvider(LocalAppGraph provides graph) {
                val scope = rememberCoroutineScope()
                val fleet = remember { ScreenFleetModel(ScreensApi(graph.api), ScreenBookingsApi(graph.api), scope) }
                // The two routes of the screens host: the list, and add-screen (reached from a scan or a link).
                var adding by remember { mutableStateOf(false) }
                if (adding) AddScreenScreen(fleet, onClose = { adding = false }, onAdded = { adding = false })
                else ScreensScreen(fleet, onBack = {}, onOpenScreen = {}, onScan = { adding = true })
            }
        }
        waitFor("Lobby")
        compose.onNodeWithText("Hall display").assertDoesNotExist()
        compose.onNodeWithText("Scan a screen").performScrollTo().performClick()

        // The code the hall screen shows claims it; it is then named.
        compose.onNode(hasSetTextAction()).performTextReplacement(server.screenDevice("scr-hall").pair())
        compose.onNodeWithText("Add").performClick()
        waitFor("Name this screen")
        compose.onNode(hasSetTextAction()).performTextReplacement("Hall")
        compose.onNodeWithText("Save").performClick()
        waitFor("Open this screen")
        assertEquals("Hall", server.screens.screens.getValue("scr-hall").label)
        compose.onNodeWithText("Open this screen").performClick()
        waitFor("Hall")
        assertEquals("ada@bellavan.test", server.screens.screens.getValue("scr-hall").owner)
    }
}
