// Stand-in for the backend's live asks (polls) on a presentation: the presenter's acts
// (`POST /api/presentations/{id}/asks`: open, close, reveal, reopen, discard), the board's state
// (`/asks/state`) and the audience's answers (`/respond`). The asks a room may run are the ones its deck's
// manifest declares (`asks`, the AskSpec wire form). Every change goes out on the room's event stream as an
// `ask` frame, and the room's `state` carries the frames too.
// Rules: only a presenter acts (403), on a declared ask (404); open needs an unasked ask, close an open one,
// reveal and reopen an asked one (409 with the state's code: idle, open, closed; at most 5 rounds); answers
// need a live room token, an open ask (409 "idle" before it opens, "closed" after) and a value that fits the ask (400); one answer per
// client and round, a second replaces the first (201 then 200). The tally goes to presenters; the audience
// sees it once revealed (or for a `reveal: live` ask) and only when the answers reach the ask's floor.
package com.bellavan.cue.stub

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.put
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

const val ASK_MAX_ROUNDS = 5

/** One ask as the room runs it: the current round's state and answers, and the closed rounds before it. */
class StubAsk(val id: String, val spec: JsonObject) {
    @Volatile var round = 1
    @Volatile var status = "open"
    @Volatile var revealed = false
    @Volatile var rev = 0L
    @Volatile var slide: Int? = null
    /** This round's answers by client. */
    val answers = ConcurrentHashMap<String, JsonElement>()
    val history = mutableListOf<JsonObject>()

    val kind: String get() = spec.s("kind").orEmpty()
    private val options: List<String> get() = (spec["options"] as? JsonObject)?.keys?.sorted().orEmpty()
    private fun num(key: String): Double? = (spec[key] as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull

    /** Whether [value] is an answer this ask takes. */
    fun fits(value: JsonElement?): Boolean {
        val keys = (value as? JsonArray)?.map { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }
        val n = (value as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull
        return when (kind) {
            "choice" -> (value as? JsonPrimitive)?.takeIf { it.isString }?.content in options
            "multi" -> keys != null && keys.isNotEmpty() && keys.all { it in options } && keys.toSet().size == keys.size &&
                keys.size <= (num("max")?.toInt() ?: options.size)
            "rank" -> keys != null && keys.isNotEmpty() && keys.all { it in options } && keys.toSet().size == keys.size
            "scale" -> n != null && n == Math.floor(n) && n >= (num("min") ?: 0.0) && n <= (num("max") ?: 0.0)
            "number" -> n != null && n >= (num("min") ?: 0.0) && n <= (num("max") ?: 0.0)
            else -> false
        }
    }

    /** The tally of this round's answers, in the aggregate form of the ask's kind. */
    fun agg(): JsonObject {
        val values = answers.values.toList()
        fun topOf(m: Map<String, Double>): JsonElement {
            val best = m.values.maxOrNull() ?: return JsonNull
            return if (best > 0 && m.values.count { it == best } == 1) JsonPrimitive(m.entries.first { it.value == best }.key) else JsonNull
        }
        return when (kind) {
            "choice", "multi" -> {
                val counts = options.associateWith { k ->
                    values.count { v -> v == JsonPrimitive(k) || (v as? JsonArray)?.contains(JsonPrimitive(k)) == true }.toDouble()
                }
                buildJsonObject {
                    put("kind", kind); put("counts", JsonObject(counts.mapValues { JsonPrimitive(it.value.toInt()) })); put("top", topOf(counts))
                }
            }
            "rank" -> {
                val rankings = values.map { v -> (v as JsonArray).map { (it as JsonPrimitive).content } }
                // Borda: a key ranked i-th of k gets k - i points.
                val scores = options.associateWith { k -> rankings.sumOf { r -> r.indexOf(k).let { i -> if (i < 0) 0 else r.size - i } }.toDouble() }
                buildJsonObject {
                    put("kind", "rank"); put("scores", JsonObject(scores.mapValues { JsonPrimitive(it.value) }))
                    put("firsts", JsonObject(options.associateWith { k -> JsonPrimitive(rankings.count { it.firstOrNull() == k }) }))
                    put("top", topOf(scores))
                }
            }
            else -> {
                val nums = values.mapNotNull { (it as? JsonPrimitive)?.doubleOrNull }.sorted()
                val min = num("min") ?: 0.0
                val max = num("max") ?: 0.0
                val median = if (nums.isEmpty()) 0.0 else if (nums.size % 2 == 1) nums[nums.size / 2] else (nums[nums.size / 2 - 1] + nums[nums.size / 2]) / 2
                buildJsonObject {
                    put("kind", kind)
                    if (kind == "scale") {
                        put("histogram", JsonArray((min.toInt()..max.toInt()).map { s -> JsonPrimitive(nums.count { it.toInt() == s }) }))
                    } else {
                        val width = (max - min) / 5
                        put("bins", buildJsonArray {
                            for (i in 0 until 5) {
                                val from = min + i * width
                                val to = if (i == 4) max else from + width
                                add(buildJsonObject {
                                    put("from", from); put("to", to)
                                    put("count", nums.count { it >= from && (it < to || (i == 4 && it <= to)) })
                                })
                            }
                        })
                    }
                    put("mean", if (nums.isEmpty()) 0.0 else nums.average()); put("median", median)
                }
            }
        }
    }

    /** The frame as [role] sees it (see the rules at the top). */
    fun frameFor(role: String): JsonObject {
        val floor = num("floor")?.toInt() ?: 0
        val showsTally = role == "presenter" || ((revealed || spec.s("reveal") == "live") && answers.size >= floor)
        return buildJsonObject {
            put("askId", id); put("round", round); put("kind", kind); put("status", status); put("revealed", revealed)
            put("n", answers.size); put("floor", floor); put("rev", rev); slide?.let { put("slide", it) }
            if (showsTally) put("agg", agg())
            if (history.isNotEmpty()) put("rounds", JsonArray(history.toList()))
        }
    }
}

private fun JsonObject.s(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

@Suppress("UNCHECKED_CAST")
val StubRoom.asks: ConcurrentHashMap<String, StubAsk>
    get() = extras.getOrPut("asks") { ConcurrentHashMap<String, StubAsk>() } as ConcurrentHashMap<String, StubAsk>

private val StubRoom.askRev: AtomicLong get() = extras.getOrPut("askRev") { AtomicLong() } as AtomicLong

/** The ask frames of the room's `state`, as [role] sees them. */
fun StubRoom.asksStateJson(role: String): JsonObject = JsonObject(asks.mapValues { it.value.frameFor(role) })

/** Sends [ask]'s change to every open stream (or its removal); true when anyone was listening. */
private fun StubRoom.relay(ask: StubAsk, removed: Boolean = false): Boolean {
    ask.rev = askRev.incrementAndGet()
    streams.forEach { s ->
        val frame = if (removed) buildJsonObject { put("askId", ask.id); put("removed", true) } else ask.frameFor(s.participant.role)
        s.send("ask", frame.toString())
    }
    return streams.any { it.open }
}

/** The room's participant holding [token], if it is still live. */
private fun StubRoom.live(token: String?): StubParticipant? =
    participants.values.firstOrNull { it.token == token && System.currentTimeMillis() <= it.expiresAtMs }

fun StubServer.askRoutes() {
    route("POST", "/api/presentations/{id}/asks") { call ->
        val room = rooms[call.param("id")] ?: return@route call.error(404, "Presentation not found")
        if (room.ended || room.revoked) return@route call.error(410, "presentation ended")
        val b = call.json()
        val p = room.live(b.s("token"))?.takeIf { it.role == "presenter" } ?: return@route call.error(403, "Presenters only")
        val askId = b.s("askId").orEmpty()
        val spec = (deck(room.deckId)?.manifest?.get("asks") as? JsonObject)?.get(askId) as? JsonObject
            ?: return@route call.error(404, "No such question")
        val slide = (b["slide"] as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull?.toInt()
        val ask = room.asks[askId]
        fun refuse(code: String) = call.error(409, "The question is $code", code)
        var removed = false
        when (b.s("action")) {
            "open" -> when {
                ask == null -> room.asks[askId] = StubAsk(askId, spec).also { it.slide = slide }
                else -> return@route refuse(ask.status)
            }
            "close" -> when {
                ask == null -> return@route refuse("idle")
                ask.status != "open" -> return@route refuse("closed")
                else -> ask.status = "closed"
            }
            "reveal" -> { if (ask == null) return@route refuse("idle"); ask.revealed = true }
            "reopen" -> when {
                ask == null -> return@route refuse("idle")
                ask.status == "open" -> return@route refuse("open")
                ask.round >= ASK_MAX_ROUNDS -> return@route refuse("rounds")
                else -> {
                    ask.history += buildJsonObject {
                        put("round", ask.round); put("n", ask.answers.size); put("status", "closed"); put("revealed", ask.revealed); put("agg", ask.agg())
                    }
                    ask.round += 1; ask.status = "open"; ask.revealed = false; ask.answers.clear(); slide?.let { ask.slide = it }
                }
            }
            "discard" -> { room.asks.remove(askId) ?: return@route refuse("idle"); removed = true }
            else -> return@route call.error(400, "Unknown action")
        }
        val acted = room.asks[askId] ?: ask!!
        val relayed = room.relay(acted, removed)
        call.respond(200, buildJsonObject {
            put("ask", if (removed) buildJsonObject { put("askId", askId); put("removed", true) } else acted.frameFor(p.role))
            put("changed", true); put("relayed", relayed)
        })
    }
    route("POST", "/api/presentations/{id}/asks/state") { call ->
        val room = rooms[call.param("id")] ?: return@route call.error(404, "Presentation not found")
        val b = call.json()
        val p = room.live(b.s("token")) ?: return@route call.error(403, "Join the room first")
        val client = b.s("client") ?: p.clientId
        call.respond(200, buildJsonObject {
            put("asks", room.asksStateJson(p.role))
            put("mine", JsonObject(room.asks.values.mapNotNull { a ->
                a.answers[client]?.let { v -> a.id to buildJsonObject { put("round", a.round); put("value", v) } }
            }.toMap()))
        })
    }
    route("POST", "/api/presentations/{id}/respond") { call ->
        val room = rooms[call.param("id")] ?: return@route call.error(404, "Presentation not found")
        if (room.ended || room.revoked) return@route call.error(410, "presentation ended")
        val b = call.json()
        val p = room.live(b.s("token")) ?: return@route call.error(403, "Join the room first")
        val askId = b.s("askId").orEmpty()
        val declared = (deck(room.deckId)?.manifest?.get("asks") as? JsonObject)?.containsKey(askId) == true
        val ask = room.asks[askId]
            ?: return@route if (declared) call.error(409, "The question isn't open yet", "idle") else call.error(404, "No such question")
        if (ask.status != "open") return@route call.error(409, "The question is closed", "closed")
        val value = b["value"]
        if (!ask.fits(value)) return@route call.error(400, "That answer doesn't fit this question")
        val client = b.s("client") ?: p.clientId
        val created = ask.answers.put(client, value!!) == null
        room.relay(ask)
        call.respond(if (created) 201 else 200, buildJsonObject { put("askId", ask.id); put("round", ask.round); put("value", value) })
    }
}
