// Stand-in for the backend's presentation endpoints (start, revoke, present-source, room tokens;
// the viewer bundle is ViewerRoutes') and for the room server (the room origin): `GET /rooms/{id}/events` (an event
// stream), `POST /rooms/{id}/{command}` and `POST /rooms/{id}/beat`. Rooms live in
// `StubServer.rooms`; other areas add audience commands through `StubServer.roomCommands`.
// The rules: a room token lasts 5 minutes and a stale or unknown one is refused with 401; only a
// presenter may claim, and a held seat refuses a plain join (409 "held") while its holder beats;
// the controlled commands need the seat (403 "not the authority"); a revoked or ended room
// refuses everything with 410; presence counts the audience streams that are open.
package com.bellavan.cue.stub

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

const val ROOM_TOKEN_TTL_MS = 5 * 60_000L
const val HOLDER_BEAT_FRESH_MS = 20_000L

class StubParticipant(
    val clientId: String,
    val token: String,
    val role: String,
    val account: String?,
    val expiresAtMs: Long,
) {
    @Volatile var beatAtMs: Long = 0
    @Volatile var hidden: Boolean = false
    @Volatile var reading: String? = null
}

/** One open event stream; [send] queues a frame, [close] ends it after the frames queued. */
class StubRoomStream(val participant: StubParticipant) {
    val queue = LinkedBlockingQueue<Pair<String?, String>>()
    @Volatile var open = true
    fun send(event: String, data: String) { if (open) queue.put(event to data) }
    fun close() { open = false; queue.put(null to "") }
}

class StubRoom(val id: String, val deckId: String, val creator: String) {
    val participants = ConcurrentHashMap<String, StubParticipant>()
    val streams = CopyOnWriteArrayList<StubRoomStream>()
    @Volatile var slideIndex = 0
    @Volatile var stepIndex = 0
    @Volatile var seq: Long? = null
    @Volatile var seqParticipant: String? = null
    @Volatile var authorityId: String? = null
    @Volatile var blackout = false
    @Volatile var collect = false
    @Volatile var joinQr = false
    @Volatile var joinQrSize = "corner"
    @Volatile var lang: String? = null
    @Volatile var ended = false
    @Volatile var revoked = false
    @Volatile var broadcaster: String? = null
    @Volatile var captionLangs: JsonObject? = null
    // Timer: banked ms, and the start of the running stretch.
    @Volatile var timerBase = 0.0
    @Volatile var timerStartedAt: Double? = null
    /** Captions posted to the room, in order (text, lang, texts, slide). */
    val captions = CopyOnWriteArrayList<JsonObject>()
    /** Room-scoped state other areas keep (questions, asks, ...). */
    val extras = ConcurrentHashMap<String, Any>()

    val presence: Int get() = streams.filter { it.open && it.participant.role != "presenter" }.map { it.participant.clientId }.toSet().size

    fun timerJson(now: Long = System.currentTimeMillis()): JsonObject = buildJsonObject {
        put("running", timerStartedAt != null); put("base", timerBase)
        timerStartedAt?.let { put("startedAt", it) }; put("now", now.toDouble())
    }

    /** The room's state as [role] sees it (ask tallies are the presenter's until revealed). */
    fun stateJson(role: String = "viewer"): JsonObject = buildJsonObject {
        put("tuple", buildJsonObject { put("slideIndex", slideIndex); put("stepIndex", stepIndex) })
        authorityId?.let { put("authorityId", it) }
        broadcaster?.let { put("broadcaster", it) }
        put("count", presence); put("timer", timerJson()); put("blackout", blackout); put("ended", ended)
        put("collect", collect); put("joinQr", joinQr); put("joinQrSize", joinQrSize)
        lang?.let { put("lang", it) }
        seq?.let { put("seq", it) }; seqParticipant?.let { put("seqParticipant", it) }
        put("now", System.currentTimeMillis().toDouble())
        captionLangs?.let { put("captionLangs", it) }
        asksStateJson(role).takeIf { it.isNotEmpty() }?.let { put("asks", it) }
    }

    fun broadcast(event: String, data: JsonElement) = streams.forEach { it.send(event, data.toString()) }

    fun broadcastPresence() = broadcast("presence", buildJsonObject { put("count", presence) })

    /** The holder is a presenter whose beat is recent. */
    fun holderLive(now: Long): Boolean =
        authorityId?.let { participants[it] }?.let { now - it.beatAtMs < HOLDER_BEAT_FRESH_MS } == true
}

/** A room command's handler: the call, the room, the caller and the body; answers the call. */
typealias RoomCommand = (Call, StubRoom, StubParticipant, JsonObject) -> Unit

val StubServer.rooms: ConcurrentHashMap<String, StubRoom> get() = area("rooms") { ConcurrentHashMap<String, StubRoom>() }

/** Commands other areas add (audience reading, answers, ...), looked up after the presenter's own. */
val StubServer.roomCommands: ConcurrentHashMap<String, RoomCommand> get() = area("roomCommands") { ConcurrentHashMap<String, RoomCommand>() }

private val random = SecureRandom()
private fun randomId(bytes: Int = 12): String = ByteArray(bytes).also(random::nextBytes).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

/** Mints a participant in [room]; `exp` is in seconds as the client reads it. */
fun StubRoom.mint(role: String, account: String?): StubParticipant {
    val p = StubParticipant("${role.take(1)}-${randomId(6)}", randomId(), role, account, System.currentTimeMillis() + ROOM_TOKEN_TTL_MS)
    participants[p.clientId] = p
    return p
}

fun credentialJson(room: StubRoom, p: StubParticipant): JsonObject = buildJsonObject {
    put("token", p.token); put("role", p.role); put("participantId", p.clientId); put("presentationId", room.id)
    put("exp", p.expiresAtMs / 1000.0); put("access", if (p.role == "presenter") "present" else "view")
}

/** Who may present [deckId]: its owner, or someone it is shared with for presenting. */
fun StubServer.mayPresent(account: String, deckId: String): Boolean {
    val d = deck(deckId) ?: return false
    return d.owner == account || shelf.any { it.account == account && it.deckId == deckId && it.authorized && it.canPresent }
}

private fun JsonObject.s(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
private fun JsonObject.b(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull

/** The participant a room call is made as, from its clientId and token; answers the refusal itself. */
private fun Call.participant(room: StubRoom, clientId: String?, token: String?): StubParticipant? {
    val p = room.participants.values.firstOrNull { it.token == token && (clientId == null || it.clientId == clientId) }
    return when {
        room.revoked || room.ended && p?.role != "presenter" -> { error(410, "presentation ended"); null }
        p == null -> { error(401, "unknown token"); null }
        System.currentTimeMillis() > p.expiresAtMs -> { error(401, "token expired"); null }
        else -> p
    }
}

fun StubServer.presentRoutes() {
    route("POST", "/api/presentations") { call ->
        val account = call.requireAccount() ?: return@route
        val deckId = call.json().s("deckId").orEmpty()
        val d = deck(deckId) ?: return@route call.error(404, "Deck not found")
        if (!mayPresent(account, deckId)) return@route call.error(403, "You can't present this deck", "forbidden")
        if (d.status != "published" || d.versions.isEmpty()) return@route call.error(409, "Publish the deck first", "not_published")
        val room = StubRoom("p-${randomId(6)}", deckId, account)
        rooms[room.id] = room
        val p = room.mint("presenter", account)
        call.respond(200, buildJsonObject {
            put("presentationId", room.id); put("deckId", deckId)
            put("expiresAt", java.time.Instant.now().plusSeconds(8 * 3600).toString())
            put("credential", credentialJson(room, p))
        })
    }
    route("DELETE", "/api/presentations/{id}") { call ->
        val account = call.requireAccount() ?: return@route
        val room = rooms[call.param("id")] ?: return@route call.error(404, "Presentation not found")
        if (room.creator != account) return@route call.error(403, "Not your presentation")
        val evicted = room.streams.isNotEmpty()
        room.ended = true
        room.revoked = true
        room.broadcast("ended", buildJsonObject { put("ended", true) })
        room.streams.forEach { it.send("evicted", buildJsonObject { put("reason", "revoked") }.toString()); it.close() }
        call.respond(200, buildJsonObject { put("revoked", true); put("realtimeEvicted", evicted) })
    }
    route("POST", "/api/rooms/token") { call ->
        val b = call.json()
        val room = rooms[b.s("room").orEmpty()] ?: return@route call.error(404, "Presentation not found")
        if (room.deckId != b.s("deckId")) return@route call.error(404, "Presentation not found")
        if (room.revoked || room.ended) return@route call.error(410, "presentation ended")
        val role = b.s("role") ?: "viewer"
        val account = call.account()
        if (role == "presenter") {
            if (account == null) return@route call.error(401, "Not signed in", "unauthenticated")
            if (!mayPresent(account, room.deckId)) return@route call.error(403, "You can't present this deck")
        }
        call.respond(200, credentialJson(room, room.mint(if (role == "presenter") "presenter" else "viewer", account)))
    }
    route("GET", "/api/decks/{id}/present-source") { call ->
        val account = call.requireAccount() ?: return@route
        val d = deck(call.param("id")) ?: return@route call.error(404, "Deck not found")
        if (!mayPresent(account, d.id)) return@route call.error(403, "You can't present this deck")
        val room = rooms[call.query["room"].orEmpty()]?.takeIf { it.deckId == d.id } ?: return@route call.error(404, "Presentation not found")
        if (room.revoked) return@route call.error(410, "presentation ended")
        val v = d.versions.lastOrNull()
        val m = d.manifest
        call.respond(200, buildJsonObject {
            put("deckId", d.id); put("presentationId", room.id); put("versionId", v?.id.orEmpty())
            put("role", if (d.owner == account) "owner" else "grantee")
            put("artifactUrl", if (v != null && d.status == "published") artifactUrl(v) else "")
            put("title", d.title); put("slideCount", (m["navTitles"] as? JsonArray)?.size ?: 1)
            listOf("navTitles", "hidden", "notes", "asks", "defaultLang").forEach { k -> m[k]?.let { put(k, it) } }
            put("languages", m["languages"] ?: JsonArray(d.languages.map(::JsonPrimitive)))
            put("canCaption", true)
        })
    }

    // ── The room server ──
    route("GET", "/rooms/{id}/events") { call ->
        val room = rooms[call.param("id")] ?: return@route call.error(404, "No such room")
        val p = call.participant(room, call.query["clientId"], call.query["token"]) ?: return@route
        // A replaced participant's stream is retired.
        call.query["replaces"]?.let { old ->
            room.streams.filter { it.participant.clientId == old }.forEach {
                it.send("evicted", buildJsonObject { put("reason", "replaced") }.toString()); it.close()
            }
        }
        val stream = StubRoomStream(p)
        room.streams += stream
        if (p.role != "presenter") room.broadcastPresence()
        try {
            call.sse { send ->
                send("state", room.stateJson(p.role).toString())
                while (stream.open) {
                    val next = stream.queue.poll(10, TimeUnit.SECONDS)
                    if (next == null) { send("ping", buildJsonObject { put("now", System.currentTimeMillis().toDouble()) }.toString()); continue }
                    val (event, data) = next
                    if (event == null) break
                    send(event, data)
                }
            }
        } catch (_: java.io.IOException) {
            // The client went away.
        } finally {
            stream.open = false
            room.streams -= stream
            if (p.role != "presenter") room.broadcastPresence()
        }
    }
    route("POST", "/rooms/{id}/beat") { call ->
        val room = rooms[call.param("id")] ?: return@route call.error(404, "No such room")
        val b = call.json()
        val p = call.participant(room, null, b.s("token")) ?: return@route
        if (p.role != "presenter") return@route call.error(403, "Only presenters beat")
        p.beatAtMs = System.currentTimeMillis()
        p.hidden = b.b("hidden") ?: false
        call.respond(200, buildJsonObject { put("ok", true) })
    }
    route("POST", "/rooms/{id}/{command}") { call ->
        val room = rooms[call.param("id")] ?: return@route call.error(404, "No such room")
        val b = call.json()
        val p = call.participant(room, b.s("clientId"), b.s("token")) ?: return@route
        roomCommand(call, room, p, call.param("command"), b)
    }
}

private val CONTROLLED = setOf("goto", "blackout", "collect", "joinQr", "lang", "timer", "caption-langs", "caption")

private fun StubServer.roomCommand(call: Call, room: StubRoom, p: StubParticipant, command: String, b: JsonObject) {
    val ok = buildJsonObject { put("ok", true) }
    if (command in CONTROLLED || command == "claim" || command == "release" || command == "end") {
        if (p.role != "presenter") return call.error(403, "Presenters only")
        if (room.ended && command != "end") return call.error(410, "presentation ended")
        if (command in CONTROLLED && room.authorityId != p.clientId) return call.error(403, "not the authority")
    }
    when (command) {
        "claim" -> {
            val now = System.currentTimeMillis()
            val holder = room.authorityId
            if (holder != null && holder != p.clientId && b.s("intent") != "explicit" && room.holderLive(now)) {
                return call.respond(409, buildJsonObject {
                    put("error", "held"); put("holder", buildJsonObject { put("participantId", holder); put("surface", "app") })
                })
            }
            p.beatAtMs = now
            room.authorityId = p.clientId
            room.broadcast("authority", buildJsonObject { put("authorityId", p.clientId); put("ended", room.ended) })
            call.respond(200, ok)
        }
        "release" -> {
            if (room.authorityId == p.clientId) {
                room.authorityId = null
                room.broadcast("authority", buildJsonObject { put("authorityId", JsonNull); put("ended", room.ended) })
            }
            call.respond(200, ok)
        }
        "goto" -> {
            val seq = (b["seq"] as? JsonPrimitive)?.longOrNull
            val last = room.seq
            if (seq != null && last != null && room.seqParticipant == p.clientId && seq <= last) {
                return call.respond(200, buildJsonObject { put("ignored", true) })
            }
            room.slideIndex = (b["slideIndex"] as? JsonPrimitive)?.intOrNull ?: return call.error(400, "slideIndex is required")
            room.stepIndex = (b["stepIndex"] as? JsonPrimitive)?.intOrNull ?: 0
            room.seq = seq; room.seqParticipant = p.clientId
            room.broadcast("goto", buildJsonObject {
                put("slideIndex", room.slideIndex); put("stepIndex", room.stepIndex)
                seq?.let { put("seq", it) }; put("participant", p.clientId)
            })
            // The app sends no timer start: the first move away from the opening slide starts a timer never started.
            if (room.slideIndex != 0 && room.timerStartedAt == null && room.timerBase == 0.0) {
                room.timerStartedAt = System.currentTimeMillis().toDouble()
                room.broadcast("timer", room.timerJson())
            }
            call.respond(200, ok)
        }
        "blackout" -> { room.blackout = b.b("on") ?: false; room.broadcast("blackout", buildJsonObject { put("on", room.blackout) }); call.respond(200, ok) }
        "collect" -> { room.collect = b.b("show") ?: false; room.broadcast("collect", buildJsonObject { put("show", room.collect) }); call.respond(200, ok) }
        "joinQr" -> {
            room.joinQr = b.b("show") ?: false
            b.s("size")?.let { room.joinQrSize = it }
            room.broadcast("joinQr", buildJsonObject { put("show", room.joinQr); put("size", room.joinQrSize) })
            call.respond(200, ok)
        }
        "lang" -> {
            room.lang = b.s("lang")?.takeIf { it.isNotBlank() } ?: return call.error(400, "lang is required")
            room.broadcast("lang", buildJsonObject { put("lang", room.lang) })
            call.respond(200, ok)
        }
        "caption-langs" -> {
            val spoken = b.s("spoken") ?: return call.error(400, "spoken is required")
            val langs = (b["langs"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }?.distinct() ?: emptyList()
            if (langs.count { it != spoken } > CAPTION_LANG_CAP) return call.error(409, "too many languages")
            room.captionLangs = buildJsonObject { put("spoken", spoken); put("langs", JsonArray(langs.map(::JsonPrimitive))) }
            room.broadcast("captionLangs", room.captionLangs!!)
            call.respond(200, room.captionLangs!!)
        }
        "timer" -> {
            val now = System.currentTimeMillis().toDouble()
            when (b.s("action")) {
                "start" -> if (room.timerStartedAt == null) room.timerStartedAt = now
                "pause" -> room.timerStartedAt?.let { room.timerBase += now - it; room.timerStartedAt = null }
                "reset" -> { room.timerBase = 0.0; room.timerStartedAt = if (room.timerStartedAt != null) now else null }
                else -> return call.error(400, "unknown timer action")
            }
            val timer = room.timerJson()
            room.broadcast("timer", timer)
            call.respond(200, buildJsonObject { put("timer", timer) })
        }
        "caption" -> {
            val caption = buildJsonObject {
                put("ts", (b["ts"] as? JsonPrimitive)?.longOrNull?.toDouble() ?: System.currentTimeMillis().toDouble())
                put("lang", b.s("lang").orEmpty()); put("text", b.s("text").orEmpty()); put("final", b.b("final") ?: false)
                b["texts"]?.let { put("texts", it) }; b["slide"]?.let { put("slide", it) }
            }
            room.captions += caption
            StubServer.log("room ${room.id} caption ${caption["text"]} (${b.s("lang")}${if (b.b("final") == true) ", final" else ""})")
            room.broadcast("caption", caption)
            call.respond(200, ok)
        }
        "end" -> {
            if (room.authorityId != p.clientId && room.creator != p.account) return call.error(403, "not the authority")
            room.ended = true
            room.timerStartedAt = null
            room.broadcast("ended", buildJsonObject { put("ended", true) })
            call.respond(200, ok)
        }
        "reading" -> {
            p.reading = b.s("lang")
            call.respond(200, ok)
        }
        else -> roomCommands[command]?.invoke(call, room, p, b) ?: call.error(404, "Unknown command")
    }
}

const val CAPTION_LANG_CAP = 3
