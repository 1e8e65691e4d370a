/*
 * Runs an audience-side LiveAudienceModel, and in one test the LiveAudienceScreen, against rooms
 * hosted by the stub server, with the presenter played through direct HTTP calls. call() sends a
 * JSON request under a session cookie and fails unless the reply is 2xx. Presenter creates a
 * presentation, keeps its credential and claims the seat. audience() builds the model over a
 * RoomClient dispatching on Dispatchers.Default and the shared scope. Each test acts as the
 * presenter, polls with until() for the model or server to catch up, and tears the model down at
 * the end. Other tests cover deck access through room membership, question status, polls and the
 * end card.
 */
package com.bellavan.cue.ui.live

import android.content.Context
import android.os.Looper
import android.webkit.CookieManager
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.bellavan.cue.ComposeHostRule
import com.bellavan.cue.core.AppGraph
import com.bellavan.cue.ui.LocalAppGraph
import com.bellavan.cue.stub.shelf
import androidx.test.core.app.ApplicationProvider
import com.bellavan.cue.core.AppConfig
import com.bellavan.cue.core.AskClientStore
import com.bellavan.cue.core.AsksApi
import com.bellavan.cue.core.CueApi
import com.bellavan.cue.core.RoomClient
import com.bellavan.cue.stub.SESSION_COOKIE
import com.bellavan.cue.core.AskAggregate
import com.bellavan.cue.stub.StubServer
import com.bellavan.cue.stub.deck
import com.bellavan.cue.stub.rooms
import com.bellavan.cue.stub.sessionFor
import com.bellavan.cue.ui.viewer.DeckReportPayload
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** An audience member in a room the stand-in's presenter runs. */
@RunWith(RobolectricTestRunner::class)
class LiveAudienceTest {
    @get:Rule(order = 0) val host = ComposeHostRule()
    /**
     * Order 1 puts the compose activity inside the host rule set up at order 0.
     */
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()
    private val server = StubServer().start()
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others. stop() cancels
     * the whole scope after each test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * The default account's session, which call() uses unless another session is passed.
     */
    private val ada = server.sessionFor("ada@bellavan.test")

    @After fun stop() { scope.cancel(); server.stop() }

    private fun call(method: String, path: String, body: JsonObject? = null, session: String = ada): JsonObject {
        val request = okhttp3.Request.Builder().url(server.origin + path).header("Cookie", "$SESSION_COOKIE=$session")
            .method(method, body?.toString()?.toRequestBody("application/json".toMediaType())).build()
        OkHttpClient().newCall(request).execute().use { r ->
            val text = r.body.string()
            // The failure message includes the path, status code and reply text, so an unexpected
            // answer shows up in the test output.
            assertTrue("$path → ${r.code} $text", r.isSuccessful)
            // The reply must be a JSON object; jsonObject throws on anything else.
            return StubServer.json.parseToJsonElement(text).jsonObject
        }
    }

    /** The status [session]'s account gets loading [deckId]'s viewer bundle without a share key. */
    private fun viewerStatus(deckId: String, session: String): Int =
        OkHttpClient().newCall(okhttp3.Request.Builder().url("${server.origin}/api/decks/$deckId/viewer")
            .header("Cookie", "$SESSION_COOKIE=$session").build()).execute().use { it.code }

    /** The presenter's side: a started room whose seat is claimed; [command] sends a room command. */
    private inner class Presenter(deckId: String) {
        val room: String
        private val clientId: String
        val token: String
        /**
         * The credential has to be read before command("claim"), because every command sends
         * clientId and token.
         */
        init {
            val r = call("POST", "/api/presentations", buildJsonObject { put("deckId", deckId) })
            room = r.getValue("presentationId").jsonPrimitive.content
            val cred = r.getValue("credential").jsonObject
            clientId = cred.getValue("participantId").jsonPrimitive.content
            token = cred.getValue("token").jsonPrimitive.content
            command("claim")
        }
        /**
         * extra receives the base object holding clientId and token and returns the body to send.
         * The default sends the base unchanged.
         */
        fun command(name: String, extra: JsonObject.() -> JsonObject = { this }) =
            call("POST", "/rooms/$room/$name", JsonObject(buildJsonObject { put("clientId", clientId); put("token", token) }.extra()))
    }

    /**
     * Returns a copy with the pairs merged in. Int and Boolean become JSON primitives, a List
     * becomes an array with each element cast to String, and anything else becomes its toString.
     * For example, and("slideIndex" to 2) adds "slideIndex":2 next to clientId and token.
     */
    private fun JsonObject.and(vararg pairs: Pair<String, Any>) = JsonObject(this + pairs.associate { (k, v) ->
        k to when (v) { is Int -> kotlinx.serialization.json.JsonPrimitive(v); is Boolean -> kotlinx.serialization.json.JsonPrimitive(v)
            is List<*> -> kotlinx.serialization.json.JsonArray(v.map { kotlinx.serialization.json.JsonPrimitive(it as String) })
            else -> kotlinx.serialization.json.JsonPrimitive(v.toString()) }
    })

    private fun audience(deckId: String, room: String): LiveAudienceModel {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        // The override is written before the AppConfig handed to the API and the model is created.
        AppConfig.create(ctx).setServerOriginOverride(server.origin)
        val config = AppConfig.create(ctx)
        val api = CueApi(config, OkHttpClient())
        // RoomClient dispatches on Dispatchers.Default, so this model needs no looper idling,
        // unlike the screen test at the end.
        return LiveAudienceModel(api, config, RoomClient(OkHttpClient(), mainDispatcher = Dispatchers.Default), deckId, room,
            "sh-orbit", scope, AsksApi(api), AskClientStore.create(ctx))
    }

    /**
     * Polls every 50 ms for up to 10 seconds. A timeout fails with the given description.
     */
    private fun until(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!check()) { check(System.currentTimeMillis() < end) { "timed out waiting for $what" }; Thread.sleep(50) }
    }

    @Test fun joinsFollowsSlidesCaptionsAndReportsReading() = runBlocking {
        val presenter = Presenter("d-orbit")
        val model = audience("d-orbit", presenter.room)
        model.start()
        // start() returns with the model already Live.
        assertEquals(LiveAudienceModel.Phase.Live, model.phase)
        // A presence count of 1 on the server means the audience connection has joined the room.
        until("the room's presence") { server.rooms.getValue(presenter.room).presence == 1 }
        presenter.command("goto") { and("slideIndex" to 2, "stepIndex" to 0) }
        until("the slide change") { model.liveTuple.slideIndex == 2 }
        // While following live, drive matches the live slide.
        assertEquals(2, model.drive?.slideIndex)
        // Browsing away leaves the live slide until back to live.
        model.userNavigated()
        presenter.command("goto") { and("slideIndex" to 1, "stepIndex" to 0) }
        until("the next slide") { model.liveTuple.slideIndex == 1 }
        // liveTuple moved to slide 1, but drive stays on slide 2 because the user browsed away.
        assertEquals(2, model.drive?.slideIndex)
        model.backToLive()
        // backToLive moves drive straight to the current live slide, 1.
        assertEquals(1, model.drive?.slideIndex)

        // The spoken language and offered languages are declared before the caption is sent.
        presenter.command("caption-langs") { and("spoken" to "en", "langs" to listOf("en", "fr")) }
        presenter.command("caption") { and("text" to "Kepler's first law", "lang" to "en", "final" to true) }
        until("the caption") { model.captions.finals.any { it.segment.text == "Kepler's first law" } }
        model.pickCaption(CaptionChoice.Lang("fr"))
        // Picking French is reported back to the server as the viewer participant's reading
        // language.
        until("the reading report") { server.rooms.getValue(presenter.room).participants.values.any { it.role == "viewer" && it.reading == "fr" } }
        model.teardown()
    }

    /** The join link has no share key: holding a participant in the room lets an uninvited account load the deck. */
    @Test fun roomParticipantMayViewAGatedDeck() {
        val presenter = Presenter("d-orbit")
        val ben = server.sessionFor("ben@bellavan.test")
        // Without a room participant, the second account is refused the gated deck.
        assertEquals(403, viewerStatus("d-orbit", ben))
        // Requesting a room token for this deck and room gives the second account a participant in
        // it, after which the viewer bundle loads.
        call("POST", "/api/rooms/token", buildJsonObject { put("deckId", "d-orbit"); put("room", presenter.room) }, ben)
        assertEquals(200, viewerStatus("d-orbit", ben))
        // An account holding no room of the deck is still refused.
        assertEquals(403, viewerStatus("d-orbit", server.sessionFor("cy@bellavan.test")))
    }

    @Test fun questionStatusFollowsThePresenter() = runBlocking {
        val presenter = Presenter("d-orbit")
        val model = audience("d-orbit", presenter.room)
        model.start()
        // Asked once the room stream is open, so the answered status is pushed to it.
        until("the room's state") { model.presence == 1 }
        model.ask.editText("Why ellipses?")
        // The token comes from the model's room credential and may be null. The question is tagged
        // with the current live slide and the caption language.
        model.ask.send(CueApi(AppConfig.create(ApplicationProvider.getApplicationContext()), OkHttpClient()), presenter.room,
            model.roomClient.credential.value?.token, model.liveTuple.slideIndex, model.captionLang)
        // send() sets askedId, and the !! fails the test if it didn't.
        val id = model.ask.askedId!!
        assertEquals(AskQuestionModel.Chip.Sent, model.ask.chip)
        // The status change is made as the default account, through the presentation's questions
        // endpoint.
        call("PATCH", "/api/presentations/${presenter.room}/questions/$id", buildJsonObject { put("status", "answered") })
        until("the answered status") { model.ask.chip == AskQuestionModel.Chip.Answered }
        model.teardown()
    }

    @Test fun pollAnsweredAndTallyRevealed() = runBlocking {
        val d = server.deck("d-orbit")!!
        // A single-choice poll q1 with two options is added to the deck's manifest before the
        // presentation is created.
        d.manifest = JsonObject(d.manifest + ("asks" to StubServer.json.parseToJsonElement(
            """{"q1":{"kind":"choice","question":{"en":"Which orbit?"},"options":{"a":{"en":"Low"},"b":{"en":"High"}}}}""")))
        val presenter = Presenter("d-orbit")
        val model = audience("d-orbit", presenter.room)
        model.start()
        until("the room's presence") { server.rooms.getValue(presenter.room).presence == 1 }
        // act posts a poll action for q1 on slide 0, using the presenter's token.
        val act = { action: String -> call("POST", "/api/presentations/${presenter.room}/asks", buildJsonObject {
            put("token", presenter.token); put("askId", "q1"); put("action", action); put("slide", 0) }) }
        // The deck shows the room's slide, which declares the poll: opening it presents the sheet on arrival.
        model.report(DeckReportPayload(0, 0, 1, 3, "en", asks = listOf("q1")))
        act("open")
        // q1 becomes answerable only once the open action arrives through the room.
        until("the open poll") { model.asks.answerable() == listOf("q1") }
        until("the sheet on arrival") { model.asks.sheetAskId == "q1" }
        model.asks.openSheet("q1")
        // Option b is picked on the draft before submitting, so the revealed tally is expected to
        // show one vote for b and zero for a.
        model.asks.draft!!.pick("b")
        model.asks.submit()
        until("the stored answer") { model.asks.flow.phase == AnswerFlow.Phase.Sent }
        assertTrue(model.asks.answered("q1"))
        act("reveal")
        until("the tally") { model.asks.frames["q1"]?.agg != null }
        // Worked example: the single submitted answer makes the counts a=0, b=1.
        assertEquals(mapOf("a" to 0, "b" to 1), (model.asks.frames.getValue("q1").agg as AskAggregate.Counts).counts)
        model.teardown()
    }

    /** The route's screen: the room ends and the end card saves the deck to the signed-in reader's library. */
    @Test fun endCardSavesTheDeck() {
        val presenter = Presenter("d-orbit")
        val ctx = compose.activity
        AppConfig.create(ctx).setServerOriginOverride(server.origin)
        // The cookie is set before AppGraph is built, so the screen starts signed in as the second
        // account.
        CookieManager.getInstance().setCookie(server.origin, "$SESSION_COOKIE=${server.sessionFor("ben@bellavan.test")}")
        val graph = AppGraph(ctx.applicationContext)
        compose.setContent {
            CompositionLocalProvider(LocalAppGraph provides graph) { LiveAudienceScreen("d-orbit", presenter.room, "sh-orbit") {} }
        }
        // The room client runs on the main looper: each wait lets it run.
        val ui = { check: () -> Boolean -> compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); check() } }
        ui { server.rooms.getValue(presenter.room).presence == 1 }
        // Ending the room is what brings up the end card with the save action.
        presenter.command("end")
        val save = ctx.getString(com.bellavan.cue.R.string.viewer_save_to_my_cue)
        ui { compose.onAllNodesWithText(save).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(save).performClick()
        // The server's shelf must hold a saved entry for this account and deck.
        ui { server.shelf.any { it.account == "ben@bellavan.test" && it.deckId == "d-orbit" && it.saved } }
        // The server records the save before it answers: the card turns once the reply is read.
        val saved = ctx.getString(com.bellavan.cue.R.string.viewer_saved)
        ui { compose.onAllNodesWithText(saved).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(saved).assertExists()
    }
}
