// Stand-in for the backend's live-audience endpoints: audience questions on a presentation (ask, the presenter's
// list and status change, the asker's status lookup), caption flags and "Save to My Cue" (`/api/collection`).
// The room itself (tokens, the event stream, commands) is PresentRoutes'; questions live in the room's `extras`
// and their changes go out on the room's event stream, so the audience and the presenter share one room.
// Rules: a question needs a live room token, 1–280 characters; an asker may ask 5 a minute (429) and 20 in all
// (429 "cap"); only the room's creator lists questions and sets their status.
package com.bellavan.cue.stub

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class StubQuestion(
    val id: String, val asker: String, val text: String, val slide: Int?, val lang: String?, val name: String?,
    val askedAtMs: Long = System.currentTimeMillis(),
) {
    @Volatile var status: String = "queued"
}

@Suppress("UNCHECKED_CAST")
val StubRoom.questions: CopyOnWriteArrayList<StubQuestion>
    get() = extras.getOrPut("questions") { CopyOnWriteArrayList<StubQuestion>() } as CopyOnWriteArrayList<StubQuestion>

/** Caption flags sent by the audience, per deck (the text flagged, in order). */
val StubServer.captionFlags: CopyOnWriteArrayList<JsonObject> get() = area("captionFlags") { CopyOnWriteArrayList<JsonObject>() }

private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull
private fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.contentOrNull?.toDoubleOrNull()?.toInt()

/** The live participant holding [token] in [room], or null when none does. */
private fun StubRoom.holder(token: String?): StubParticipant? =
    participants.values.firstOrNull { it.token == token && System.currentTimeMillis() <= it.expiresAtMs }

private fun questionJson(q: StubQuestion) = buildJsonObject {
    put("id", q.id); put("ts", Instant.ofEpochMilli(q.askedAtMs).toString()); q.slide?.let { put("slide", it) }
    put("text", q.text); q.lang?.let { put("lang", it) }; q.name?.let { put("name", it) }; put("status", q.status)
}

fun StubServer.liveRoutes() {
    route("POST", "/api/presentations/{id}/questions") { call ->
        val room = rooms[call.param("id")] ?: return@route call.error(404, "Presentation not found")
        if (room.ended || room.revoked) return@route call.error(410, "presentation ended")
        val b = call.json()
        val p = room.holder(b.str("token")) ?: return@route call.error(401, "Join the room first")
        val text = b.str("text")?.trim().orEmpty()
        if (text.isEmpty() || text.length > 280) return@route call.error(400, "Questions are 1–280 characters")
        val mine = room.questions.filter { it.asker == p.clientId }
        if (mine.size >= 20) return@route call.error(429, "You've asked the most questions this talk takes", "cap")
        if (mine.count { System.currentTimeMillis() - it.askedAtMs < 60_000 } >= 5) return@route call.error(429, "Slow down a little")
        val q = StubQuestion("q-" + UUID.randomUUID().toString().take(8), p.clientId, text, b.int("slide"), b.str("lang"), b.str("name")?.take(40))
        room.questions += q
        room.broadcast("question", buildJsonObject {
            put("id", q.id); put("ts", q.askedAtMs.toDouble()); q.slide?.let { put("slide", it) }
            put("text", q.text); q.lang?.let { put("lang", it) }; q.name?.let { put("name", it) }
        })
        call.respond(200, buildJsonObject { put("id", q.id); put("ts", Instant.ofEpochMilli(q.askedAtMs).toString()); put("status", q.status) })
    }
    route("GET", "/api/presentations/{id}/questions") { call ->
        val me = call.requireAccount() ?: return@route
        val room = rooms[call.param("id")] ?: return@route call.error(404, "Presentation not found")
        if (room.creator != me) return@route call.error(403, "Not your presentation")
        call.respond(200, buildJsonObject { put("questions", JsonArray(room.questions.map(::questionJson))) })
    }
    // The presenter answers or dismisses a question; the asker hears it on the room's stream.
    route("PATCH", "/api/presentations/{id}/questions/{qid}") { call ->
        val me = call.requireAccount() ?: return@route
        val room = rooms[call.param("id")] ?: return@route call.error(404, "Presentation not found")
        if (room.creator != me) return@route call.error(403, "Not your presentation")
        val q = room.questions.firstOrNull { it.id == call.param("qid") } ?: return@route call.error(404, "No such question")
        val status = call.json().str("status")?.takeIf { it in setOf("queued", "answered", "dismissed") }
            ?: return@route call.error(400, "Unknown status")
        q.status = status
        room.broadcast("questionStatus", buildJsonObject { put("id", q.id); put("status", status) })
        call.respond(200, questionJson(q))
    }
    route("POST", "/api/presentations/{id}/questions/status") { call ->
        val room = rooms[call.param("id")] ?: return@route call.error(404, "Presentation not found")
        val b = call.json()
        room.holder(b.str("token")) ?: return@route call.error(401, "Join the room first")
        val ids = (b["ids"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty().take(20)
        // The asker names the ids it was given; a re-joined device holds a new token, so the ids are the key.
        val statuses = room.questions.filter { it.id in ids }.associate { it.id to JsonPrimitive(it.status) }
        call.respond(200, buildJsonObject { put("statuses", JsonObject(statuses)) })
    }
    route("POST", "/api/decks/{id}/caption-flags") { call ->
        val b = call.json()
        val room = rooms[b.str("room").orEmpty()]?.takeIf { it.deckId == call.param("id") }
            ?: return@route call.error(404, "Presentation not found")
        room.holder(b.str("token")) ?: return@route call.error(401, "Join the room first")
        captionFlags += buildJsonObject { put("deckId", room.deckId); put("room", room.id); for ((k, v) in b) if (k != "token") put(k, v) }
        call.respond(200, buildJsonObject { put("ok", true) })
    }
    // Save to My Cue: the deck goes on the signed-in account's shelf as saved.
    route("POST", "/api/collection") { call ->
        val me = call.requireAccount() ?: return@route
        val b = call.json()
        val d = deck(b.str("deckId").orEmpty()) ?: return@route call.error(404, "Deck not found")
        if (d.owner == me) return@route call.error(409, "This deck is already yours")
        val entry = shelf.firstOrNull { it.account == me && it.deckId == d.id }
            ?: StubShelfEntry(me, d.id, provenance = "saved", senderEmail = d.owner).also { shelf += it }
        entry.saved = true
        entry.savedAt = LocalDate.now(ZoneOffset.UTC).toString()  // the day, as the seeded shelf gives it
        call.respond(200, buildJsonObject { put("ok", true); put("saved", true) })
    }
}
