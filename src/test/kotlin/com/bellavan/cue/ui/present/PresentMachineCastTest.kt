package com.bellavan.cue.ui.present

import android.webkit.CookieManager
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.bellavan.cue.ComposeHostRule
import com.bellavan.cue.R
import com.bellavan.cue.core.AppConfig
import com.bellavan.cue.core.AppGraph
import com.bellavan.cue.core.Deck
import com.bellavan.cue.core.RoomClient
import com.bellavan.cue.stub.SESSION_COOKIE
import com.bellavan.cue.stub.StubServer
import com.bellavan.cue.stub.screens
import com.bellavan.cue.stub.sessionFor
import com.bellavan.cue.ui.LocalAppGraph
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J10/J12: the console's screens sheet casts a talk to every screen of a machine and ends it on all. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class PresentMachineCastTest {
    @get:Rule(order = 0) val host = ComposeHostRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()
    private val server = StubServer().start()

    @After fun stop() = server.stop()

    private fun str(id: Int) = compose.activity.getString(id)
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test fun castToAllThenEndOnAll() {
        val ctx = compose.activity
        AppConfig.create(ctx).setServerOriginOverride(server.origin)
        CookieManager.getInstance().setCookie(server.origin, "$SESSION_COOKIE=${server.sessionFor("ada@bellavan.test")}")
        val graph = AppGraph(ctx.applicationContext)
        lateinit var model: PresentModel
        compose.setContent {
            CompositionLocalProvider(LocalAppGraph provides graph) {
                val scope = rememberCoroutineScope()
                val m = remember {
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
        compose.waitUntil(15_000) { model.phase == PresentModel.Phase.Ready && model.holdsAuthority }
        compose.onNodeWithText(str(R.string.present_control_screens)).performClick()
        compose.waitUntil(5_000) { shown(str(R.string.present_screens_cast_all)) }
        compose.onNodeWithText("Atrium wall").assertExists()

        compose.onNodeWithText(str(R.string.present_screens_cast_all)).performClick()
        val wall = listOf("scr-wall-left", "scr-wall-right").map { server.screens.screens.getValue(it) }
        compose.waitUntil(5_000) { wall.all { it.cast?.roomId == model.roomId } }
        // Once both follow the talk the machine offers to end them all.
        compose.waitUntil(10_000) { shown(str(R.string.present_screens_end_all)) }
        compose.onNodeWithText(str(R.string.present_screens_end_all)).performClick()
        compose.waitUntil(5_000) { wall.all { it.cast == null } }
    }
}
