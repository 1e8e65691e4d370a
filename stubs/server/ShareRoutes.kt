// Stand-in for the Cue backend's sharing endpoints: a deck's settings (`PATCH /api/decks/{id}`: access tier,
// share-token rotation), publish and unpublish, and per-person grants (`/api/decks/{id}/grants`), each with the
// backend's rules: the three access values, a rotated token refusing the old link, a grant's present-until date
// from today to a year ahead. A person added gets the deck on their shelf; a revoked one loses it.
package com.bellavan.cue.stub

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

class StubGrant(
    val id: String, val deckId: String, val email: String, val createdAt: String,
    var canComment: Boolean = true, var canPresent: Boolean = false, var canFork: Boolean = false, var canEdit: Boolean = false,
    var hideNotes: Boolean = false, var presentUntil: String? = null, var notifiedAt: String? = null, var revokedAt: String? = null,
)

/** Per-deck grants, all decks. */
val StubServer.grants: MutableList<StubGrant> get() = area("share") { CopyOnWriteArrayList<StubGrant>() }

private val ACCESS_VALUES = listOf("public", "gated", "link")
private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s.]+$")

private fun newShareToken() = "sh-" + UUID.randomUUID().toString().take(12)

/** The owner's deck, or an answered error and null. */
private fun Call.ownedDeck(): StubDeck? {
    val account = requireAccount() ?: return null
    val d = server.deck(param("id")) ?: return null.also { error(404, "Deck not found") }
    if (d.owner != account) return null.also { error(403, "Only the owner can share this deck", "forbidden") }
    return d
}

private fun StubServer.shareDetail(d: StubDeck): JsonObject = buildJsonObject {
    put("id", d.id); put("kind", d.kind); put("status", d.status); d.access?.let { put("access", it) }
    d.shareToken?.let { put("shareToken", it) }
    put("shareCredentialStatus", if (d.shareToken != null) "active" else "none")
    put("title", d.title); put("slug", d.slug)
    put("versions", buildJsonArray { d.versions.takeLast(1).forEach { v -> add(buildJsonObject { put("id", v.id); put("createdAt", v.createdAt) }) } })
}

private fun StubServer.viewUrl(d: StubDeck): String =
    "$origin/view/${d.id}" + (if (d.access == "link" && d.shareToken != null) "?k=${d.shareToken}" else "")

private fun grantJson(g: StubGrant): JsonObject = buildJsonObject {
    put("id", g.id); put("deckId", g.deckId); put("email", g.email)
    put("canComment", g.canComment); put("canPresent", g.canPresent); put("canFork", g.canFork); put("canEdit", g.canEdit)
    put("hideNotes", g.hideNotes); g.presentUntil?.let { put("presentUntil", it) }
    put("createdAt", g.createdAt); g.notifiedAt?.let { put("notifiedAt", it) }; g.revokedAt?.let { put("revokedAt", it) }
}

private fun StubServer.grantsResponse(deckId: String, notified: Boolean? = null, notifyReason: String? = null): JsonObject = buildJsonObject {
    put("grants", JsonArray(grants.filter { it.deckId == deckId }.map(::grantJson)))
    notified?.let { put("notified", it) }
    notifyReason?.let { put("notifyReason", it) }
}

/** Gives [email] the deck on their shelf, or takes it away. */
private fun StubServer.shelve(d: StubDeck, email: String, on: Boolean, canPresent: Boolean) {
    val entry = shelf.firstOrNull { it.account == email && it.deckId == d.id }
    if (entry == null) {
        if (on) shelf += StubShelfEntry(email, d.id, senderEmail = d.owner, canPresent = canPresent, freshness = "new")
    } else {
        entry.authorized = on; entry.canPresent = canPresent; entry.updatedAt = Instant.now().toString()
    }
    d.touch()
}

fun StubServer.shareRoutes() {
    route("PATCH", "/api/decks/{id}") { call ->
        val d = call.ownedDeck() ?: return@route
        val body = call.json()
        val access = (body["access"] as? JsonPrimitive)?.contentOrNull
        if (access != null && access !in ACCESS_VALUES) return@route call.error(400, "access must be one of public, gated, link")
        access?.let { d.access = it }
        // A rotated token refuses every link made with the old one; link access always has a token.
        if ((body["rotateShareToken"] as? JsonPrimitive)?.booleanOrNull == true || (d.access == "link" && d.shareToken == null)) {
            d.shareToken = newShareToken()
        }
        d.touch()
        call.respond(200, shareDetail(d))
    }
    route("POST", "/api/decks/{id}/publish") { call ->
        val d = call.ownedDeck() ?: return@route
        if (d.versions.isEmpty()) return@route call.error(409, "Nothing to publish yet")
        d.status = "published"
        if (d.access == null) d.access = "link"
        if (d.access == "link" && d.shareToken == null) d.shareToken = newShareToken()
        d.touch()
        call.respond(200, buildJsonObject { put("access", d.access); put("viewUrl", viewUrl(d)); put("liveUrl", "$origin/live/${d.id}") })
    }
    route("POST", "/api/decks/{id}/unpublish") { call ->
        val d = call.ownedDeck() ?: return@route
        d.status = "draft"
        d.touch()
        call.respond(200, buildJsonObject { put("ok", true) })
    }
    route("GET", "/api/decks/{id}/grants") { call ->
        val d = call.ownedDeck() ?: return@route
        call.respond(200, grantsResponse(d.id))
    }
    route("POST", "/api/decks/{id}/grants") { call ->
        val d = call.ownedDeck() ?: return@route
        val b = call.json()
        val email = (b["email"] as? JsonPrimitive)?.contentOrNull?.trim()?.lowercase().orEmpty()
        if (!EMAIL.matches(email)) return@route call.error(400, "A valid email is required")
        val until = b["presentUntil"]
        val untilDate = (until as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull
        if (untilDate != null) {
            val date = runCatching { LocalDate.parse(untilDate) }.getOrNull() ?: return@route call.error(400, "presentUntil must be YYYY-MM-DD")
            val today = LocalDate.now(ZoneOffset.UTC)
            if (date.isBefore(today) || date.isAfter(today.plusDays(365))) return@route call.error(400, "presentUntil must be between today and a year from today")
        }
        fun flag(k: String) = (b[k] as? JsonPrimitive)?.booleanOrNull
        val g = grants.firstOrNull { it.deckId == d.id && it.email == email && it.revokedAt == null }
            ?: StubGrant("gr-" + UUID.randomUUID().toString().take(8), d.id, email, Instant.now().toString()).also { grants += it }
        flag("canComment")?.let { g.canComment = it }; flag("canPresent")?.let { g.canPresent = it }
        flag("canFork")?.let { g.canFork = it }; flag("canEdit")?.let { g.canEdit = it }; flag("hideNotes")?.let { g.hideNotes = it }
        // Absent keeps the window, null clears it, a date sets it.
        if (b.containsKey("presentUntil")) g.presentUntil = untilDate
        val notify = flag("notify") == true
        if (notify) g.notifiedAt = Instant.now().toString()
        shelve(d, email, on = true, canPresent = g.canPresent)
        call.respond(200, grantsResponse(d.id, notified = notify))
    }
    route("DELETE", "/api/decks/{id}/grants") { call ->
        val d = call.ownedDeck() ?: return@route
        val email = call.query["email"]?.trim()?.lowercase() ?: return@route call.error(400, "email is required")
        val g = grants.firstOrNull { it.deckId == d.id && it.email == email && it.revokedAt == null } ?: return@route call.error(404, "No such grant")
        g.revokedAt = Instant.now().toString()
        shelve(d, email, on = false, canPresent = false)
        call.respond(200, grantsResponse(d.id))
    }
}
