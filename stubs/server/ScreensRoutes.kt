// Stand-in for the Cue backend's display-screen endpoints (`/api/screens/*`: the fleet list, claiming a screen by
// its pairing code, label, identify, end, cast, claim by nonce, live language, a room's screens, the owner's
// policy, grants and bookings) and for a display screen itself: [StubScreenDevice] is a plain screen device that
// asks the backend for a pairing code, shows what is cast to it and answers identify.
// A machine groups the screens of one owner driven by one computer; cast and end by machine act on each of its
// screens with the single-screen rules.
// State: [screens] (seed.json key "screens": the seeded devices, their owners, the machines, the booking limit).
package com.bellavan.cue.stub

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.net.HttpURLConnection
import java.net.URI
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** What a screen was told to show: a deck in a room, for a presenter. */
class StubCast(val deckId: String, val roomId: String, val presenter: String, var lang: String?)

class StubScreenGrant(val email: String, var rights: String, var expiresAt: String?) {
    fun live(now: Instant = Instant.now()): Boolean = expiresAt?.let { Instant.parse(it).isAfter(now) } ?: true
}

class StubBooking(val id: String, val screenId: String, val deckId: String, val account: String, var state: String)

/** One display screen as the backend knows it. [secret] is the device's own credential. */
class StubScreen(val screenId: String, var deviceName: String?, val secret: String) {
    @Volatile var owner: String? = null
    @Volatile var label: String? = null
    @Volatile var pairingCode: String? = null
    @Volatile var cast: StubCast? = null
    /** What the device last reported it shows (`showing` of the fleet list), or null before any report. */
    @Volatile var showing: JsonObject? = null
    @Volatile var lastSeenMs: Long = 0
    @Volatile var castNonce: String? = null
    /** The machine this screen is a display of, or null for a standalone screen. */
    @Volatile var machine: StubMachine? = null
    /** Commands relayed to the device and not yet picked up (e.g. identify). */
    val commands = CopyOnWriteArrayList<String>()
    val grants = ConcurrentHashMap<String, StubScreenGrant>()
    /** The owner's policy fields (openness, idleDeckId, idleLoopPaused, qrPlacement, nameCaption, language…). */
    val policy = ConcurrentHashMap<String, JsonElement>(mapOf("openness" to JsonPrimitive("closed")))

    fun rightsOf(account: String): String? = when {
        owner == account -> "owner"
        else -> grants[account]?.takeIf { it.live() }?.rights
    }
}

class StubMachine(val machineId: String, val name: String?)

class ScreensState(seed: JsonObject) {
    val screens = ConcurrentHashMap<String, StubScreen>()
    val bookings = CopyOnWriteArrayList<StubBooking>()
    val bookingLimit: Int
    /** The devices the stand-in runs (one per seeded screen), started with the server's first screens call. */
    val devices = ConcurrentHashMap<String, StubScreenDevice>()

    init {
        val o = seed["screens"] as? JsonObject ?: JsonObject(emptyMap())
        bookingLimit = o["bookingLimit"]?.jsonPrimitive?.intOrNull ?: 3
        (o["screens"] as? JsonArray)?.forEach { e ->
            val s = e.jsonObject
            fun str(k: String) = s[k]?.jsonPrimitive?.contentOrNull
            val screen = StubScreen(str("screenId")!!, str("deviceName"), token())
            screen.owner = str("owner")
            screen.label = str("label")
            (s["grants"] as? JsonArray)?.forEach { g ->
                val go = g.jsonObject
                val email = go.getValue("email").jsonPrimitive.content
                screen.grants[email] = StubScreenGrant(email, go["rights"]?.jsonPrimitive?.content ?: "present", null)
            }
            screens[screen.screenId] = screen
        }
        // A machine and its screens, all of the machine's owner.
        (o["machines"] as? JsonArray)?.forEach { e ->
            val m = e.jsonObject
            val machine = StubMachine(m.getValue("machineId").jsonPrimitive.content, m["name"]?.jsonPrimitive?.contentOrNull)
            m["screens"]?.jsonArray?.forEach { d ->
                val screen = StubScreen(d.jsonObject.getValue("screenId").jsonPrimitive.content, d.jsonObject["deviceName"]?.jsonPrimitive?.contentOrNull, token())
                screen.owner = m["owner"]?.jsonPrimitive?.contentOrNull
                screen.machine = machine
                screens[screen.screenId] = screen
            }
        }
    }
}

private val random = SecureRandom()
private fun token(): String = UUID.randomUUID().toString()
private fun pairingCode(): String = (100000 + random.nextInt(900000)).toString()

val StubServer.screens: ScreensState get() = area("screens") { ScreensState(seed) }

/** The seeded device standing for [screenId] (it pairs, polls and shows what is cast to it). */
fun StubServer.screenDevice(screenId: String): StubScreenDevice =
    screens.devices.getOrPut(screenId) { StubScreenDevice(this, screenId) }

private fun StubServer.displayName(s: StubScreen): String =
    s.label?.takeIf { it.isNotBlank() } ?: s.deviceName ?: "Screen ${s.screenId.takeLast(4).uppercase()}"

private fun StubServer.itemJson(s: StubScreen, account: String): JsonObject = buildJsonObject {
    put("screenId", s.screenId)
    s.label?.let { put("label", it) }
    put("displayName", displayName(s))
    s.deviceName?.let { put("deviceName", it) }
    s.machine?.let { put("machineId", it.machineId); it.name?.let { n -> put("machineName", n) } }
    s.owner?.let { o -> put("owner", buildJsonObject { put("email", o); auth.accounts[o]?.name?.let { put("name", it) } }) }
    put("myRights", s.rightsOf(account) ?: "present")
    s.grants[account]?.expiresAt?.let { put("myGrantExpiresAt", it) }
    val seen = s.lastSeenMs
    put("online", seen > 0)
    if (seen > 0) put("lastSeenAt", Instant.ofEpochMilli(seen).toString())
    val cast = s.cast
    put("inUse", cast != null)
    if (cast != null) put("binding", buildJsonObject {
        put("presenterEmail", cast.presenter)
        auth.accounts[cast.presenter]?.name?.let { put("presenterName", it) }
        put("deckId", cast.deckId)
        deck(cast.deckId)?.let { put("deckTitle", it.title) }
        cast.lang?.let { put("lang", it) }
    })
    put("showing", s.showing ?: JsonNull)
    for ((k, v) in s.policy) put(k, v)
    put("idleDeckSet", s.policy["idleDeckId"].let { it != null && it !is JsonNull })
    if (s.owner == account) put("grants", buildJsonArray { s.grants.values.forEach { add(grantJson(it)) } })
    put("bookings", buildJsonArray { screens.bookings.filter { it.screenId == s.screenId && it.state != "cancelled" }.forEach { add(bookingJson(it, account)) } })
}

private fun grantJson(g: StubScreenGrant) = buildJsonObject {
    put("granteeEmail", g.email); put("rights", g.rights); g.expiresAt?.let { put("expiresAt", it) }
}

private fun StubServer.bookingJson(b: StubBooking, account: String) = buildJsonObject {
    put("id", b.id); put("screenId", b.screenId); put("deckId", b.deckId); put("state", b.state)
    deck(b.deckId)?.let { put("deckTitle", it.title) }
    put("canCancel", b.account == account || screens.screens[b.screenId]?.owner == account)
    put("seesScreen", screens.screens[b.screenId]?.rightsOf(account) != null)
    put("readyCurrent", true)
}

private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull

/** Finds the screen named in the body that the caller may act on with at least [need] rights, or answers. */
private fun Call.screenFor(account: String, body: JsonObject, need: String = "present"): StubScreen? {
    val s = body.str("screenId")?.let { server.screens.screens[it] }
    val rights = s?.rightsOf(account)
    val rank = listOf("present", "manage", "owner")
    return when {
        s == null || rights == null -> { error(404, "No such screen"); null }
        rank.indexOf(rights) < rank.indexOf(need) -> { error(403, "You can't manage this screen"); null }
        else -> s
    }
}

/** Why [s] takes no cast from [account] (status, message, code), or null when it does. */
private fun castRefusal(s: StubScreen, account: String): Triple<Int, String, String>? {
    val previous = s.cast
    return when {
        s.lastSeenMs == 0L -> Triple(409, "The screen is offline", "offline")
        previous != null && previous.presenter != account && s.rightsOf(account) == "present" -> Triple(409, "Someone else is presenting", "busy")
        else -> null
    }
}

/** Whoever cast may end their own cast; ending someone else's takes manage rights. */
private fun endRefusal(s: StubScreen, account: String): String? =
    s.cast?.takeIf { it.presenter != account && s.rightsOf(account) == "present" }?.let { "Someone else is presenting" }

/** The screens of machine [machineId] the caller has rights on, or answers 404 when there are none. */
private fun Call.machineScreens(account: String, machineId: String): List<StubScreen>? =
    server.screens.screens.values.filter { it.machine?.machineId == machineId && it.rightsOf(account) != null }
        .sortedBy { it.screenId }.ifEmpty { error(404, "No such machine"); null }

/** Opens a presentation room (PresentRoutes') for a cast that names none; the caster presents it. */
private fun StubServer.roomForCast(deckId: String, account: String): String =
    StubRoom("p-" + token().take(8), deckId, account).also { rooms[it.id] = it }.id

fun StubServer.screensRoutes() {
    // ---- the screen device's side ----
    // A device asks for a pairing code; only it learns the code, which a signed-in user then types to own it.
    route("POST", "/api/screens/device/pair") { call ->
        val b = call.json()
        val s = b.str("screenId")?.let { screens.screens[it] }?.takeIf { it.secret == b.str("secret") }
            ?: return@route call.error(403, "Unknown device")
        s.pairingCode = pairingCode()
        s.lastSeenMs = System.currentTimeMillis()
        call.respond(200, buildJsonObject { put("code", s.pairingCode) })
    }
    // The device's poll: reports what it shows and takes what it is told to show and do.
    route("POST", "/api/screens/device/poll") { call ->
        val b = call.json()
        val s = b.str("screenId")?.let { screens.screens[it] }?.takeIf { it.secret == b.str("secret") }
            ?: return@route call.error(403, "Unknown device")
        s.lastSeenMs = System.currentTimeMillis()
        (b["showing"] as? JsonObject)?.let { s.showing = it } ?: run { if (b["showing"] is JsonNull) s.showing = null }
        val commands = s.commands.toList().also { s.commands.removeAll(it.toSet()) }
        val cast = s.cast
        call.respond(200, buildJsonObject {
            put("name", displayName(s))
            put("cast", cast?.let { c -> buildJsonObject { put("deckId", c.deckId); put("roomId", c.roomId); c.lang?.let { put("lang", it) }; deck(c.deckId)?.let { put("deckTitle", it.title) } } } ?: JsonNull)
            put("commands", JsonArray(commands.map(::JsonPrimitive)))
        })
    }

    // A device showing a cast QR (`{appOrigin}/cast?s=<nonce>`) asks for a fresh nonce.
    route("POST", "/api/screens/device/cast-code") { call ->
        val b = call.json()
        val s = b.str("screenId")?.let { screens.screens[it] }?.takeIf { it.secret == b.str("secret") }
            ?: return@route call.error(403, "Unknown device")
        s.castNonce = token()
        call.respond(200, buildJsonObject { put("nonce", s.castNonce) })
    }

    // ---- the app's side ----
    route("GET", "/api/screens/mine") { call ->
        val me = call.requireAccount() ?: return@route
        // The seeded devices poll as the fleet is read (standing for their periodic poll), so the list
        // shows what each one reports.
        screens.screens.keys.forEach { screenDevice(it).poll() }
        val all = screens.screens.values.sortedBy { it.screenId }
        call.respond(200, buildJsonObject {
            put("screens", JsonArray(all.filter { it.owner == me }.map { itemJson(it, me) }))
            put("shared", JsonArray(all.filter { it.owner != me && it.rightsOf(me) != null }.map { itemJson(it, me) }))
        })
    }
    route("POST", "/api/screens/own") { call ->
        val me = call.requireAccount() ?: return@route
        val b = call.json()
        val code = b.str("code")?.trim().orEmpty()
        if (code.isEmpty()) return@route call.error(400, "Enter the code the screen shows")
        val s = screens.screens.values.firstOrNull { it.pairingCode == code } ?: return@route call.error(404, "That code has expired")
        if (s.owner != null && s.owner != me) return@route call.error(409, "This screen already has an owner")
        s.owner = me; s.pairingCode = null
        b.str("label")?.takeIf { it.isNotBlank() }?.let { s.label = it }
        call.respond(200, buildJsonObject { put("screenId", s.screenId); s.label?.let { put("label", it) }; put("displayName", displayName(s)) })
    }
    route("POST", "/api/screens/label") { call ->
        val me = call.requireAccount() ?: return@route
        val b = call.json()
        val s = call.screenFor(me, b, "manage") ?: return@route
        val label = b.str("label")?.trim()?.takeIf { it.isNotEmpty() }
        if ((label?.length ?: 0) > 60) return@route call.error(400, "That name is too long")
        s.label = label
        val duplicate = label != null && screens.screens.values.any { it !== s && it.owner == s.owner && it.label.equals(label, ignoreCase = true) }
        call.respond(200, buildJsonObject { put("screenId", s.screenId); label?.let { put("label", it) }; put("displayName", displayName(s)); put("duplicate", duplicate) })
    }
    route("POST", "/api/screens/command") { call ->
        val me = call.requireAccount() ?: return@route
        val b = call.json()
        val s = call.screenFor(me, b, "manage") ?: return@route
        val command = b.str("command") ?: return@route call.error(400, "Missing command")
        if (command !in setOf("identify", "next", "prev", "reload")) return@route call.error(400, "Unknown command")
        s.commands += command
        call.respond(200, buildJsonObject { put("ok", true) })
    }
    route("POST", "/api/screens/end") { call ->
        val me = call.requireAccount() ?: return@route
        val b = call.json()
        b.str("machineId")?.let { id ->
            val members = call.machineScreens(me, id) ?: return@route
            val ended = members.filter { endRefusal(it, me) == null && it.cast != null && (b.str("roomId") == null || it.cast?.roomId == b.str("roomId")) }
            ended.forEach { it.cast = null }
            return@route call.respond(200, buildJsonObject {
                put("ok", members.none { endRefusal(it, me) != null }); put("ended", JsonArray(ended.map { JsonPrimitive(it.screenId) }))
            })
        }
        val s = call.screenFor(me, b) ?: return@route
        endRefusal(s, me)?.let { return@route call.error(403, it) }
        if (b.str("roomId") == null || s.cast?.roomId == b.str("roomId")) s.cast = null
        call.respond(200, buildJsonObject { put("ok", true) })
    }
    route("POST", "/api/screens/cast") { call ->
        val me = call.requireAccount() ?: return@route
        val b = call.json()
        val members = b.str("machineId")?.let { call.machineScreens(me, it) ?: return@route }
        val s = if (members == null) call.screenFor(me, b) ?: return@route else null
        val deckId = b.str("deckId") ?: return@route call.error(400, "Missing deck")
        if (deck(deckId) == null) return@route call.error(404, "No such deck")
        if (!mayPresent(me, deckId)) return@route call.error(403, "You can't present this deck")
        if (members != null) {
            // Each of the machine's screens, under the rules of a single cast, into one room.
            val room = b.str("roomId") ?: roomForCast(deckId, me)
            val results = members.map { m ->
                val refusal = castRefusal(m, me)
                if (refusal == null) m.cast = StubCast(deckId, room, me, b.str("lang"))
                buildJsonObject {
                    put("screenId", m.screenId); put("ok", refusal == null); put("roomId", room); put("status", refusal?.first ?: 200)
                    refusal?.let { put("error", it.second); put("code", it.third) }
                    if (refusal?.third == "busy") m.cast?.presenter?.let { p -> auth.accounts[p]?.name?.let { put("presenterName", it) } }
                }
            }
            return@route call.respond(200, buildJsonObject { put("roomId", room); put("results", JsonArray(results)) })
        }
        s!!
        castRefusal(s, me)?.let { (status, message, code) -> return@route call.error(status, message, code) }
        val previous = s.cast
        val room = b.str("roomId") ?: roomForCast(deckId, me)
        val already = previous?.roomId == room
        s.cast = StubCast(deckId, room, me, b.str("lang"))
        call.respond(200, buildJsonObject {
            put("roomId", room); put("alreadyBound", already); put("rebound", previous != null && !already)
            if (previous != null && !already) put("previousRoomId", previous.roomId)
        })
    }
    // A screen showing a cast QR (`/cast?s=<nonce>`) is claimed for a room by the presenter who scanned it.
    route("POST", "/api/screens/claim") { call ->
        val me = call.requireAccount() ?: return@route
        val b = call.json()
        val s = screens.screens.values.firstOrNull { it.castNonce != null && it.castNonce == b.str("nonce") }
            ?: return@route call.error(409, "The code has expired")
        val deckId = b.str("deckId") ?: return@route call.error(400, "Missing deck")
        if (deck(deckId)?.owner != me) return@route call.error(403, "Not your deck")
        val room = b.str("roomId") ?: roomForCast(deckId, me)
        s.castNonce = null
        s.cast = StubCast(deckId, room, me, b.str("lang"))
        call.respond(200, buildJsonObject { put("roomId", room) })
    }
    route("POST", "/api/screens/live-lang") { call ->
        val me = call.requireAccount() ?: return@route
        val b = call.json()
        val s = call.screenFor(me, b) ?: return@route
        val cast = s.cast?.takeIf { it.presenter == me } ?: return@route call.error(409, "Nothing of yours is showing")
        cast.lang = b.str("lang")
        call.respond(200, buildJsonObject { put("ok", true) })
    }
    route("POST", "/api/screens/room-screens") { call ->
        val me = call.requireAccount() ?: return@route
        val room = call.json().str("roomId").orEmpty()
        val mine = screens.screens.values.filter { it.cast?.presenter == me }
        call.respond(200, buildJsonObject {
            put("screens", JsonArray(mine.filter { it.cast?.roomId == room }.map { s ->
                buildJsonObject { put("screenId", s.screenId); put("displayName", displayName(s)); s.cast?.lang?.let { put("lang", it) } }
            }))
            put("elsewhere", JsonArray(mine.filter { it.cast?.roomId != room }.map { s ->
                buildJsonObject { put("screenId", s.screenId); put("displayName", displayName(s)); put("roomId", s.cast!!.roomId); put("online", s.lastSeenMs > 0) }
            }))
        })
    }
    route("POST", "/api/screens/policy") { call ->
        val me = call.requireAccount() ?: return@route
        val b = call.json()
        val s = call.screenFor(me, b, "owner") ?: return@route
        val allowed = setOf("openness", "idleDeckId", "idleLoopPaused", "qrPlacement", "nameCaption", "language", "idleHoldSlide")
        b.str("openness")?.let { if (it !in setOf("open", "closed", "team")) return@route call.error(400, "Unknown openness") }
        b.str("idleDeckId")?.let { if (deck(it) == null) return@route call.error(404, "No such deck") }
        for ((k, v) in b) if (k in allowed) { if (v is JsonNull) s.policy.remove(k) else s.policy[k] = v }
        call.respond(200, buildJsonObject { put("ok", true) })
    }
    route("POST", "/api/screens/grants") { call ->
        val me = call.requireAccount() ?: return@route
        val b = call.json()
        val s = call.screenFor(me, b, "owner") ?: return@route
        if (b.str("action") == "list") {
            return@route call.respond(200, buildJsonObject { put("grants", JsonArray(s.grants.values.filter { it.live() }.map(::grantJson))) })
        }
        val email = b.str("granteeEmail")?.trim()?.lowercase() ?: return@route call.error(400, "Missing e-mail")
        if (email == me) return@route call.error(400, "You already own this screen")
        val rights = b.str("rights")?.takeIf { it == "present" || it == "manage" } ?: return@route call.error(400, "Unknown rights")
        s.grants[email] = StubScreenGrant(email, rights, b.str("expiresAt"))
        call.respond(200, buildJsonObject { put("ok", true) })
    }
    route("DELETE", "/api/screens/grants") { call ->
        val me = call.requireAccount() ?: return@route
        val b = call.json()
        val s = call.screenFor(me, b, "owner") ?: return@route
        s.grants.remove(b.str("granteeEmail")?.lowercase()) ?: return@route call.error(404, "No such grant")
        if (s.cast?.presenter == b.str("granteeEmail")?.lowercase()) s.cast = null
        call.respond(200, buildJsonObject { put("ok", true) })
    }
    route("POST", "/api/screens/bookings/list") { call ->
        val me = call.requireAccount() ?: return@route
        val deckId = call.json().str("deckId")
        call.respond(200, buildJsonObject {
            put("bookings", JsonArray(screens.bookings.filter { it.account == me && it.deckId == deckId && it.state != "cancelled" }.map { bookingJson(it, me) }))
        })
    }
    // Keep a deck on a screen: the owner's keeps are accepted at once, others wait for the owner. Each
    // account holds at most the booking limit of live keeps.
    route("POST", "/api/screens/bookings") { call ->
        val me = call.requireAccount() ?: return@route
        val b = call.json()
        val s = call.screenFor(me, b) ?: return@route
        val deckId = b.str("deckId") ?: return@route call.error(400, "Missing deck")
        if (deck(deckId) == null) return@route call.error(404, "No such deck")
        if (screens.bookings.any { it.screenId == s.screenId && it.deckId == deckId && it.state != "cancelled" }) return@route call.error(409, "Already kept")
        val live = screens.bookings.count { it.account == me && it.state != "cancelled" }
        if (live >= screens.bookingLimit) {
            return@route call.respond(403, buildJsonObject { put("error", "booking limit"); put("limit", screens.bookingLimit) })
        }
        val booking = StubBooking("bk-" + token().take(8), s.screenId, deckId, me, if (s.owner == me) "accepted" else "pending")
        screens.bookings += booking
        call.respond(201, buildJsonObject { put("booking", bookingJson(booking, me)) })
    }
    route("PATCH", "/api/screens/bookings") { call ->
        val me = call.requireAccount() ?: return@route
        val b = call.json()
        val booking = screens.bookings.firstOrNull { it.id == b.str("bookingId") } ?: return@route call.error(404, "No such booking")
        if (booking.account != me && screens.screens[booking.screenId]?.owner != me) return@route call.error(404, "No such booking")
        if (b.str("action") != "cancel") return@route call.error(400, "Unknown action")
        if (booking.state == "cancelled") return@route call.error(409, "Already cancelled")
        booking.state = "cancelled"
        call.respond(200, buildJsonObject { put("booking", bookingJson(booking, me)) })
    }
}

/**
 * A plain display screen: it asks the backend for a pairing code ([pair]), and each [poll] reports what it
 * shows and takes what it is told: the cast deck (shown as a live report) and commands such as identify.
 */
class StubScreenDevice(private val server: StubServer, val screenId: String) {
    /** The pairing code this device was given, shown on its display. */
    @Volatile var code: String? = null
    /** The deck and room it shows, or null when idle. */
    @Volatile var showing: StubCast? = null
    @Volatile var identified: Int = 0
    @Volatile var name: String? = null

    private val secret: String get() = server.screens.screens.getValue(screenId).secret

    fun pair(): String {
        val r = post("/api/screens/device/pair", buildJsonObject { put("screenId", screenId); put("secret", secret) })
        return r.getValue("code").jsonPrimitive.content.also { code = it }
    }

    /** Asks for a cast nonce; its QR is `{appOrigin}/cast?s=<nonce>`. */
    fun castCode(): String =
        post("/api/screens/device/cast-code", buildJsonObject { put("screenId", screenId); put("secret", secret) })
            .getValue("nonce").jsonPrimitive.content

    @Synchronized
    fun poll() {
        val report = showing?.let { c ->
            buildJsonObject { put("kind", "live"); put("deckId", c.deckId); server.deck(c.deckId)?.let { put("deckTitle", it.title) }; put("at", Instant.now().toString()) }
        } ?: buildJsonObject { put("kind", "blank") }
        val r = post("/api/screens/device/poll", buildJsonObject { put("screenId", screenId); put("secret", secret); put("showing", report) })
        name = r["name"]?.jsonPrimitive?.contentOrNull
        val cast = r["cast"] as? JsonObject
        val now = cast?.let { StubCast(it.getValue("deckId").jsonPrimitive.content, it.getValue("roomId").jsonPrimitive.content, "", it.str("lang")) }
        if (now?.roomId != showing?.roomId || now?.deckId != showing?.deckId) {
            showing = now
            StubServer.log("screen $screenId (${name}) shows ${now?.let { "${it.deckId} in ${it.roomId}" } ?: "nothing"}")
            poll()
        }
        (r["commands"] as? JsonArray)?.forEach { c ->
            if (c.jsonPrimitive.content == "identify") { identified++; StubServer.log("screen $screenId (${name}) identifies itself") }
        }
    }

    private fun post(path: String, body: JsonObject): JsonObject {
        val c = URI(server.origin + path).toURL().openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(body.toString().encodeToByteArray()) }
        val text = (if (c.responseCode < 400) c.inputStream else c.errorStream).use { it.readBytes().decodeToString() }
        check(c.responseCode < 400) { "device $screenId: $path → ${c.responseCode} $text" }
        return StubServer.json.parseToJsonElement(text).jsonObject
    }
}
