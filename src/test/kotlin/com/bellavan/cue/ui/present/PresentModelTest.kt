/*
 * Tests PresentModel directly, with no UI, against StubServer's backend and room endpoints.
 * model() builds each model on one shared Default-dispatcher scope and points AppConfig at the
 * server. It gives the model an OkHttp client that adds Ada's session cookie to every request, and
 * records the model for teardown. The model works on background threads, so tests poll with
 * until() rather than awaiting results. Audience actions use plain HttpURLConnection calls with no
 * cookie: a viewer token, an event stream and JSON POSTs of questions and poll answers. Assertions
 * read both the model's fields and the server's room records.
 */
package com.bellavan.cue.ui.present

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import com.bellavan.cue.core.CaptionCatalogue
import com.bellavan.cue.core.CaptionLanguage
import com.microsoft.cognitiveservices.speech.SpeechStandIn
import kotlinx.serialization.json.jsonObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import androidx.test.core.app.ApplicationProvider
import com.bellavan.cue.R
import com.bellavan.cue.core.ActivePresentationStore
import com.bellavan.cue.core.AppConfig
import com.bellavan.cue.core.AsksApi
import com.bellavan.cue.core.CueApi
import com.bellavan.cue.core.Deck
import com.bellavan.cue.core.LatencyTimelines
import com.bellavan.cue.core.PrefsStore
import com.bellavan.cue.core.RoomClient
import com.bellavan.cue.core.UiText
import com.bellavan.cue.stub.SESSION_COOKIE
import com.bellavan.cue.stub.StubMicrophone
import com.bellavan.cue.stub.StubServer
import com.bellavan.cue.stub.SPEECH_TOKEN_TTL_MS
import com.bellavan.cue.stub.captionSessions
import com.bellavan.cue.stub.questions
import com.bellavan.cue.stub.speechTokens
import com.bellavan.cue.stub.decks
import com.bellavan.cue.stub.rooms
import com.bellavan.cue.stub.sessionFor
import com.bellavan.cue.core.AskAggregate
import java.net.HttpURLConnection
import java.time.Duration
import kotlinx.serialization.json.JsonObject
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The present console's model against the stand-in's backend and room server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PresentModelTest {
    private val server = StubServer().start()
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others, since every model
     * in a test shares this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * The presenter's session value, added as a cookie to every request the model makes.
     */
    private val ada = server.sessionFor("ada@bellavan.test")
    /**
     * Collects every model a test builds, including the five in startFailuresAndOtherSources, so
     * stop() tears each one down.
     */
    private val models = mutableListOf<PresentModel>()

    @After fun stop() { models.forEach { it.teardown() }; scope.cancel(); server.stop() }

    /**
     * grantee is passed through to the model, and room becomes consoleRoomOverride, so a console
     * can be pinned to an existing room.
     */
    private fun model(deck: String, grantee: Boolean = false, room: String? = null): PresentModel {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        AppConfig.create(ctx).setServerOriginOverride(server.origin)
        val config = AppConfig.create(ctx)
        // OkHttp's header() replaces any Cookie header already on the request, so every call
        // carries exactly Ada's session.
        val http = OkHttpClient.Builder().addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().header("Cookie", "$SESSION_COOKIE=$ada").build())
        }.build()
        val api = CueApi(config, http)
        // heldGrants and offlineStore are null, and the store and prefs are built fresh, so
        // nothing carries between tests.
        return PresentModel(
            api = api, appConfig = config, roomClient = RoomClient(http, mainDispatcher = Dispatchers.Default),
            deck = Deck.stub(deck), scope = scope, appContext = ctx, persistentStore = ActivePresentationStore(null),
            prefs = PrefsStore(api), consoleRoomOverride = room, asksApi = AsksApi(api), latencyTimelines = LatencyTimelines(),
            initialDetail = null, captionClient = http, heldGrants = null, offlineStore = null, grantee = grantee,
        ).also { models += it }
    }

    /**
     * Checks first, so a condition already true returns at once. Otherwise it re-polls every 50 ms
     * and throws IllegalStateException with the waited-for text after 20 s. The inner check(...)
     * with a Boolean and a message is the standard library function, not the parameter, which
     * takes no arguments.
     */
    private fun until(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!check()) { check(System.currentTimeMillis() < end) { "timed out waiting for $what" }; Thread.sleep(50) }
    }

    /** A POST to the stand-in as the audience's phone makes it; returns the status. */
    private fun post(path: String, body: String): Int {
        // No cookie is set, so the request reaches the server as an anonymous audience phone.
        val t = URL("${server.origin}$path").openConnection() as HttpURLConnection
        t.requestMethod = "POST"; t.doOutput = true; t.setRequestProperty("Content-Type", "application/json")
        t.outputStream.use { it.write(body.toByteArray()) }
        // responseCode sends the request and returns error statuses such as 409 instead of
        // throwing, which the poll tests rely on.
        return t.responseCode
    }

    /** An audience member's room credential: its participant id and token. */
    private fun audienceToken(deck: String, room: String): Pair<String, String> {
        // A viewer credential for the given deck and room, asked for as the audience would.
        val t = URL("${server.origin}/api/rooms/token").openConnection() as HttpURLConnection
        t.requestMethod = "POST"; t.doOutput = true; t.setRequestProperty("Content-Type", "application/json")
        t.outputStream.use { it.write("""{"deckId":"$deck","room":"$room","role":"viewer"}""".toByteArray()) }
        // inputStream throws on an error status, so a refused token fails the test here.
        val cred = StubServer.json.parseToJsonElement(t.inputStream.readBytes().decodeToString()) as kotlinx.serialization.json.JsonObject
        // A JSON string's toString() keeps its quotes, so trim('"') strips them; a missing key
        // comes back as the text "null".
        return cred["participantId"].toString().trim('"') to cred["token"].toString().trim('"')
    }

    /** An audience member's event stream, as the live screen opens it; returns the open connection. */
    private fun audienceJoins(deck: String, room: String): HttpURLConnection {
        val (id, token) = audienceToken(deck, room)
        // A readTimeout of 0 never times out. Touching inputStream opens the stream and waits for
        // the response headers, so the audience is present when this returns; the caller must
        // disconnect it.
        return (URL("${server.origin}/rooms/$room/events?clientId=$id&token=$token").openConnection() as HttpURLConnection)
            .also { it.readTimeout = 0; it.inputStream }
    }

    @Test fun presentsAndDrivesTheRoom() = runBlocking {
        val model = model("d-orbit")
        // start() completes inside runBlocking, so the phase can be checked on the next line
        // without polling.
        model.start()
        assertEquals(PresentModel.Phase.Ready, model.phase)
        // getValue throws if the server holds no room under the model's roomId.
        val room = server.rooms.getValue(model.roomId)
        until("the claimed seat") { model.holdsAuthority && model.connected }
        assertEquals(room.authorityId, model.clientId)

        val audience = audienceJoins("d-orbit", model.roomId)
        // Exactly one open audience stream, so presence must reach 1.
        until("the audience's presence") { model.presence == 1 }

        // Slide indices start at 0, so goTo(2) moves the room to the third slide.
        model.goTo(2)
        until("the room at slide 3") { room.slideIndex == 2 }
        // Moving the talk on starts the room's timer, and a reset restarts it running.
        until("the running timer") { room.timerStartedAt != null && model.timer.running }
        // Kept to prove the reset stamps a strictly later start time.
        val started = room.timerStartedAt!!
        // Gives the clock time to move past started, so the strictly-greater check on 360 can
        // pass.
        Thread.sleep(5)
        model.resetTimer()
        until("the restarted timer") { room.timerStartedAt!! > started && model.timer.running && model.timer.base == 0.0 }
        model.setBlackoutOn(true)
        model.setJoinQrOn(true)
        until("blackout and join QR") { room.blackout && room.joinQr }
        // The join link is built from the server origin, the deck id and the room id.
        assertEquals("${server.origin}/live/d-orbit?room=${model.roomId}", model.joinUrl.toString())
        assertNull(model.commandError)

        var closed = false
        // The callback fires when the presentation has ended; the wait below needs it together
        // with the room ended and revoked.
        model.endPresentation { closed = true }
        until("the ended room") { closed && room.ended && room.revoked }
        assertEquals(PresentModel.Phase.Ended, model.phase)
        // Closes the audience stream opened on 350.
        audience.disconnect()
    }

    @Test fun lostSeatIsReclaimedAndRefusalsShowTheirText() = runBlocking {
        val model = model("d-orbit")
        model.start()
        val room = server.rooms.getValue(model.roomId)
        until("the claimed seat") { model.holdsAuthority }
        val first = model.clientId
        // A refusal that is not about the seat shows the command-failed text and keeps the connection.
        val participant = room.participants.remove(first)!!
        model.setBlackoutOn(true)
        until("the refusal text") { model.commandError != null }
        assertEquals(UiText.Res(R.string.core_command_failed), model.commandError)
        assertEquals(first, model.clientId)

        // The room forgets the seat without telling: the refusal rebuilds the connection, reclaims and shows no text.
        room.participants[first] = participant
        room.authorityId = null
        model.setCollectShown(true)
        until("a new participant holding the seat") { model.clientId != first && room.authorityId == model.clientId }
        until("the seat refusal's empty text") { model.commandError == null }
        // Sent again after the reclaim; the server's collect flag is checked only after this
        // second call.
        model.setCollectShown(true)
        until("collect shown") { room.collect }
    }

    @Test fun startFailuresAndOtherSources() = runBlocking {
        // A saved deck without present rights: the grantee start is forbidden.
        val saved = model("d-tides", grantee = true)
        saved.start()
        assertEquals(PresentModel.Phase.Failed(UiText.Res(R.string.grantee_present_forbidden)), saved.phase)
        // Someone else's deck, unshared: the detail is not found.
        val other = model("d-rivers-missing")
        other.start()
        assertEquals(PresentModel.Phase.Failed(UiText.Res(R.string.present_start_failed)), other.phase)
        // A never-published document must be published first; a draft deck rehearses with no room.
        server.decks.first { it.id == "d-guide" }.status = "draft"
        val doc = model("d-guide")
        doc.start()
        assertEquals(PresentModel.Phase.NeedsPublish, doc.phase)
        val draft = model("d-draft")
        draft.start()
        assertEquals(PresentModel.Phase.Ready, draft.phase)
        assertTrue(draft.isRehearsal)
        // A rehearsal has no room, so its id is empty.
        assertEquals("", draft.roomId)
        // A deck shared for presenting opens its own room through the grantee start.
        val shared = model("d-rivers", grantee = true)
        shared.start()
        assertEquals(PresentModel.Phase.Ready, shared.phase)
        assertEquals("d-rivers", server.rooms.getValue(shared.roomId).deckId)
        // orEmpty() turns a null artifactUrl into "" too, so this fails on both null and empty.
        assertNotEquals("", shared.artifactUrl?.toString().orEmpty())
    }

    // The caption engine's clock is Robolectric's, so the test moves it on.
    @Config(instrumentedPackages = ["com.bellavan.cue.ui.present"])
    @Test fun captionsFromTheMicrophoneReachTheRoom() = runBlocking {
        // The microphone: a loud tone for a second and a half, then quiet.
        StubMicrophone.loud = 48_000
        ShadowAudioRecord.setSource(StubMicrophone)
        // Queues the text the speech recogniser will hear.
        SpeechStandIn.script.addLast("Kepler's first law")
        // Installs English and French as speakable streaming languages, so French can be offered
        // as a translation.
        CaptionCatalogue.install(listOf("en", "fr").map { CaptionLanguage(it, it, canSpeak = true, lane = "streaming", speechLocale = "$it-${it.uppercase()}", streamingCode = it) })
        val model = model("d-orbit")
        model.start()
        val room = server.rooms.getValue(model.roomId)
        until("captions allowed") { model.captionsAllowed && model.holdsAuthority }
        model.toggleTranslateLang("fr")
        // Both sides must agree: the room has caption languages, and the model offers exactly
        // French.
        until("the room's caption languages") { room.captionLangs != null && model.offeredCaptionLangs == listOf("fr") }
        model.startCaptions()
        until("the caption in the room") {
            // Idled on each poll so caption work posted to the main looper keeps running.
            shadowOf(Looper.getMainLooper()).idle()
            // toString() keeps the JSON quotes, but contains() still finds the phrase.
            room.captions.any { it["text"].toString().contains("Kepler's first law") }
        }
        val caption = room.captions.first()
        // The expected value is the French entry's JSON text, quotes included.
        assertEquals("\"[fr] Kepler's first law\"", caption["texts"]!!.jsonObject["fr"].toString())
        assertTrue(room.captionSessions.any { it["event"].toString() == "\"start\"" })

        // Eight minutes on, the engine mints a fresh speech token while the first still holds.
        val minted = SystemClock.uptimeMillis()
        // Advances the main looper's clock eight minutes at once. The loop below then steps one
        // second per poll until the server has issued a second token.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(8))
        until("a fresh speech token") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); server.speechTokens.size > 1 }
        // The new token came before the first one's lifetime ran out.
        assertTrue(SystemClock.uptimeMillis() - minted < SPEECH_TOKEN_TTL_MS)
        // Toggles off the captions started on 438.
        model.toggleCaptions()
        ShadowAudioRecord.clearSource()
    }

    @Test fun roomLanguageAndOwnPaneLanguage() = runBlocking {
        val model = model("d-orbit")
        model.start()
        val room = server.rooms.getValue(model.roomId)
        until("the claimed seat") { model.holdsAuthority }
        // Sent to the room, so the server's language changes.
        model.changeRoomLang("fr")
        until("the room in French") { room.lang == "fr" }
        // Changes only this console's preview: previewLang becomes "en" while roomLang stays "fr".
        model.changePaneLang("en")
        assertEquals("en", model.previewLang)
        assertEquals("fr", model.roomLang)
    }

    @Test fun audienceQuestionReachesTheInboxAndIsAnswered() = runBlocking {
        val model = model("d-orbit")
        model.start()
        val room = server.rooms.getValue(model.roomId)
        until("the claimed seat") { model.holdsAuthority }
        val (_, token) = audienceToken("d-orbit", model.roomId)
        // Posted with the viewer token and no session, as the audience's phone posts it.
        assertEquals(200, post("/api/presentations/${model.roomId}/questions", """{"token":"$token","text":"Why ellipses?","slide":1}"""))
        until("the question in the inbox") { model.questions.questions.any { it.text == "Why ellipses?" } }
        // One new question, so exactly one is unread.
        assertEquals(1, model.questions.unread)
        model.markQuestion(model.questions.questions.single().id, "answered")
        // The answered status must show both on the server and in the model's inbox.
        until("the question answered") { room.questions.single().status == "answered" && model.questions.questions.single().status == "answered" }
    }

    @Test fun pollOpensRevealsAndClosesWithItsTally() = runBlocking {
        val orbit = server.decks.first { it.id == "d-orbit" }
        // Adds a choice poll q1 with options a and b to the server's deck before the model starts,
        // so the model loads it.
        orbit.manifest = JsonObject(orbit.manifest + ("asks" to StubServer.json.parseToJsonElement(
            """{"q1":{"kind":"choice","question":{"en":"Which law?"},"options":{"a":{"en":"First"},"b":{"en":"Second"}}}}""",
        )))
        val model = model("d-orbit")
        model.start()
        until("the claimed seat") { model.holdsAuthority }
        val (_, token) = audienceToken("d-orbit", model.roomId)
        val answer = """{"token":"$token","askId":"q1","value":"b","client":"c1"}"""
        // With the poll not yet open, the server refuses the answer with 409.
        assertEquals(409, post("/api/presentations/${model.roomId}/respond", answer))

        // Opens the poll on the model's current slide.
        model.asks.act("q1", "open", model.slideIndex)
        until("the poll open") { model.asks.frames["q1"]?.isOpen == true }
        // Once open, the same answer is accepted with 201.
        assertEquals(201, post("/api/presentations/${model.roomId}/respond", answer))
        until("the answer counted") { model.asks.frames["q1"]?.n == 1 }
        model.asks.act("q1", "reveal")
        // Waiting until q1 leaves busy makes sure the reveal has finished before close is sent.
        until("the poll revealed") { model.asks.frames["q1"]?.revealed == true && "q1" !in model.asks.busy }
        model.asks.act("q1", "close")
        until("the poll closed") { model.asks.frames["q1"]?.isClosed == true }
        // The tally holds the single vote for b.
        assertEquals(AskAggregate.Counts("choice", mapOf("a" to 0, "b" to 1), "b"), model.asks.frames.getValue("q1").agg)
        // A closed poll refuses answers again with 409.
        assertEquals(409, post("/api/presentations/${model.roomId}/respond", answer))
        // Closing again is refused with the state's text.
        model.asks.act("q1", "close")
        until("the refusal") { model.asks.actionError != null }
        assertEquals(UiText.Res(R.string.present_ask_already_closed), model.asks.actionError)
    }
}
