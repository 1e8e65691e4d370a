// Stand-in for the backend's caption endpoints: the speech token the caption engine hands to the
// (stand-in) speech service, the caption session meter, the account's entitlements, the phrase
// hints for a slide and the captured-audio upload. Rules: only a presenter of a live room gets a
// speech token (10 minutes; 410 once the room has ended); the phrase and audio endpoints take that
// token as a Bearer; an account captions while its `prefs.captionHoursLeft` (if set) is above zero.
package com.bellavan.cue.stub

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.put
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

const val SPEECH_TOKEN_TTL_MS = 10 * 60_000L

class SpeechToken(val token: String, val room: StubRoom, val account: String, val expiresAtMs: Long)

val StubServer.speechTokens: ConcurrentHashMap<String, SpeechToken> get() = area("speechTokens") { ConcurrentHashMap<String, SpeechToken>() }

/** The caption session events a room has recorded (start, beat, stop with what was read). */
@Suppress("UNCHECKED_CAST")
val StubRoom.captionSessions: CopyOnWriteArrayList<JsonObject>
    get() = extras.getOrPut("captionSessions") { CopyOnWriteArrayList<JsonObject>() } as CopyOnWriteArrayList<JsonObject>

/** Bytes of captured caption audio a room has received. */
@Suppress("UNCHECKED_CAST")
val StubRoom.capturedAudio: CopyOnWriteArrayList<ByteArray>
    get() = extras.getOrPut("capturedAudio") { CopyOnWriteArrayList<ByteArray>() } as CopyOnWriteArrayList<ByteArray>

private fun StubServer.mayCaption(account: String): Boolean =
    ((auth.accounts[account]?.prefs?.get("captionHoursLeft") as? JsonPrimitive)?.doubleOrNull ?: 1.0) > 0

private fun Call.speechToken(): SpeechToken? {
    val t = header("Authorization")?.removePrefix("Bearer ")?.trim()
    val held = t?.let { server.speechTokens[it] }
    return when {
        held == null || System.currentTimeMillis() > held.expiresAtMs -> { error(401, "speech token expired"); null }
        held.room.id != query["room"] && held.room.id != header("x-cue-room") -> { error(403, "not this room"); null }
        else -> held
    }
}

fun StubServer.captionRoutes() {
    route("GET", "/api/me/entitlements") { call ->
        val account = call.requireAccount() ?: return@route
        val may = mayCaption(account)
        call.respond(200, buildJsonObject {
            put("plan", "pro"); put("held", false); put("mayCaption", may)
            put("caps", buildJsonObject { put("present", true); put("translate", may) })
        })
    }
    route("POST", "/api/speech-token") { call ->
        val account = call.requireAccount() ?: return@route
        val room = rooms[(call.json()["presentationId"] as? JsonPrimitive)?.contentOrNull.orEmpty()]
            ?: return@route call.error(404, "Presentation not found")
        if (room.ended) return@route call.error(410, "presentation ended")
        if (!mayPresent(account, room.deckId)) return@route call.error(403, "Not your presentation")
        if (!mayCaption(account)) return@route call.error(402, "Caption hours used up")
        val t = SpeechToken(UUID.randomUUID().toString(), room, account, System.currentTimeMillis() + SPEECH_TOKEN_TTL_MS)
        speechTokens[t.token] = t
        call.respond(200, buildJsonObject { put("token", t.token); put("region", "stub"); put("capture", false); put("lid", false) })
    }
    route("POST", "/api/decks/{deck}/captions/session") { call ->
        val account = call.requireAccount() ?: return@route
        val b = call.json()
        val room = rooms[(b["presentationId"] as? JsonPrimitive)?.contentOrNull.orEmpty()]?.takeIf { it.deckId == call.param("deck") }
            ?: return@route call.error(404, "Presentation not found")
        if (!mayPresent(account, room.deckId)) return@route call.error(403, "Not your presentation")
        val event = (b["event"] as? JsonPrimitive)?.contentOrNull
        if (event !in setOf("start", "beat", "stop")) return@route call.error(400, "Unknown event")
        if (event != "stop" && room.ended) return@route call.error(410, "presentation ended")
        room.captionSessions += b
        call.respond(200, buildJsonObject { put("ok", true) })
    }
    route("GET", "/api/decks/{deck}/caption-phrases") { call ->
        val held = call.speechToken() ?: return@route
        val d = deck(call.param("deck")) ?: return@route call.error(404, "Deck not found")
        val slide = call.query["slide"]?.toIntOrNull() ?: 0
        val title = (d.manifest["navTitles"] as? JsonArray)?.getOrNull(slide)
        val phrases = when (title) {
            is JsonObject -> title.values.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
            is JsonPrimitive -> listOfNotNull(title.contentOrNull)
            else -> emptyList()
        }
        call.respond(200, buildJsonObject {
            put("phrases", JsonArray(phrases.map(::JsonPrimitive))); put("version", "${held.room.id}:$slide")
        })
    }
    route("POST", "/api/decks/{deck}/caption-phrases") { call ->
        call.speechToken() ?: return@route
        call.respond(200, buildJsonObject { put("ok", true) })
    }
    route("POST", "/api/decks/{deck}/caption-capture/audio") { call ->
        val held = call.speechToken() ?: return@route
        val bytes = call.exchange.requestBody.readBytes()
        if (bytes.size < 44 || String(bytes, 0, 4) != "RIFF") return@route call.error(400, "Not a WAV body")
        held.room.capturedAudio += bytes
        call.respond(200, buildJsonObject { put("ok", true) })
    }
}

