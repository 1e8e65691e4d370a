// Stand-in for the Cue backend's library endpoints: the decks an account owns (`/api/decks`), its shelf of decks
// shared with it (`/api/shelf`), one deck's detail and versions (`/api/decks/{id}`), pinning, a draft preview link,
// and the library event stream (`/api/library/events`), which reports this stand-in's own changes to the decks.
// State: [decks] and [shelf], mutable records other areas read and change (seed.json keys "decks" and "shelf").
package com.bellavan.cue.stub

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/** One version of a deck; its artifact is served under `/artifacts/{artifactKey}/`. */
class StubDeckVersion(val id: String, val createdAt: String, val artifactKey: String)

/** A deck as the backend holds it. [title] is the English title, [titles] its other languages. */
class StubDeck(
    val id: String,
    var title: String,
    var owner: String,
    var slug: String = id,
    var status: String = "published",
    var kind: String = "deck",
    var access: String? = "link",
    var languages: List<String> = listOf("en"),
    var tags: List<String> = emptyList(),
    var updatedAt: String = Instant.now().toString(),
    var pinned: Boolean = false,
    var pinnedAt: String? = null,
    var shareToken: String? = null,
    var titles: Map<String, String> = emptyMap(),
    /** `navTitles`, `notes`, `defaultLang`, `languages`, `asks`, `hidden`, passed on as the detail's manifest. */
    var manifest: JsonObject = JsonObject(emptyMap()),
    val versions: MutableList<StubDeckVersion> = CopyOnWriteArrayList(),
) {
    /** Marks a change, so the library stream reports it. */
    fun touch() { updatedAt = Instant.now().toString() }
}

/** A deck on someone's shelf: shared with [account] by [senderEmail], or saved by them. */
class StubShelfEntry(
    val account: String,
    val deckId: String,
    var provenance: String = "shared",
    var senderEmail: String = "",
    var savedAt: String? = null,
    var authorized: Boolean = true,
    var canPresent: Boolean = false,
    var saved: Boolean = false,
    var freshness: String? = null,
    var pinned: Boolean = false,
    var pinnedAt: String? = null,
    var updatedAt: String = Instant.now().toString(),
)

class StubLibrary(val decks: MutableList<StubDeck>, val shelf: MutableList<StubShelfEntry>)

val StubServer.library: StubLibrary
    get() = area("decks") {
        StubLibrary(
            CopyOnWriteArrayList(seed["decks"]?.jsonArray.orEmpty().map { stubDeckFrom(it.jsonObject) }),
            CopyOnWriteArrayList(seed["shelf"]?.jsonArray.orEmpty().map { stubShelfFrom(it.jsonObject) }),
        )
    }

/** Every deck the backend holds, all accounts. */
val StubServer.decks: MutableList<StubDeck> get() = library.decks

/** Every shelf entry, all accounts. */
val StubServer.shelf: MutableList<StubShelfEntry> get() = library.shelf

fun StubServer.deck(id: String): StubDeck? = decks.firstOrNull { it.id == id }

/** The absolute artifact address of [version]. */
fun StubServer.artifactUrl(version: StubDeckVersion): String = "$origin/artifacts/${version.artifactKey}/index.html"

/** The deck JSON the list endpoints answer with (pin as seen by the owner). */
fun StubServer.deckJson(d: StubDeck): JsonObject = buildJsonObject {
    put("id", d.id); put("slug", d.slug); put("title", titleJson(d)); put("status", d.status); put("kind", d.kind)
    d.access?.let { put("access", it) }
    put("languages", JsonArray(d.languages.map(::JsonPrimitive))); put("tags", JsonArray(d.tags.map(::JsonPrimitive)))
    put("updatedAt", d.updatedAt); put("pinned", d.pinned); d.pinnedAt?.let { put("pinnedAt", it) }
    d.versions.lastOrNull()?.let { put("thumbUrl", "/artifacts/${it.artifactKey}/thumb.png") }
}

private fun titleJson(d: StubDeck): JsonElement =
    if (d.titles.isEmpty()) JsonPrimitive(d.title) else JsonObject(mapOf("en" to JsonPrimitive(d.title)) + d.titles.mapValues { JsonPrimitive(it.value) })

private fun StubServer.shelfJson(e: StubShelfEntry, d: StubDeck): JsonObject = buildJsonObject {
    put("id", d.id); put("title", d.title); put("provenance", e.provenance); put("senderEmail", e.senderEmail)
    e.savedAt?.let { put("savedAt", it) }
    put("languages", JsonArray(d.languages.map(::JsonPrimitive)))
    put("gradient", "")
    e.freshness?.let { put("freshness", it) }
    put("href", "/view/${d.id}")
    put("authorized", e.authorized); put("saved", e.saved); put("updatedAt", maxOf(e.updatedAt, d.updatedAt))
    put("pinned", e.pinned); e.pinnedAt?.let { put("pinnedAt", it) }
    put("canPresent", e.canPresent)
}

/** The account's library as the stream compares it: each id with its current rendering. */
private fun StubServer.libraryView(account: String): Map<String, String> {
    val out = LinkedHashMap<String, String>()
    decks.filter { it.owner == account }.forEach { out[it.id] = deckJson(it).toString() }
    shelf.filter { it.account == account }.forEach { e -> deck(e.deckId)?.let { out[e.deckId] = shelfJson(e, it).toString() } }
    return out
}

fun StubServer.deckRoutes() {
    route("GET", "/api/decks") { call ->
        val account = call.requireAccount() ?: return@route
        val mine = decks.filter { it.owner == account }.sortedByDescending { it.updatedAt }
        call.respond(200, buildJsonObject { put("decks", JsonArray(mine.map { deckJson(it) })) })
    }
    route("GET", "/api/shelf") { call ->
        val account = call.requireAccount() ?: return@route
        val cards = shelf.filter { it.account == account }.mapNotNull { e -> deck(e.deckId)?.let { shelfJson(e, it) } }
        call.respond(200, buildJsonObject { put("cards", JsonArray(cards)) })
    }
    route("GET", "/api/decks/{id}") { call ->
        val account = call.requireAccount() ?: return@route
        val d = deck(call.param("id")) ?: return@route call.error(404, "Deck not found")
        val onShelf = shelf.any { it.account == account && it.deckId == d.id && it.authorized }
        if (d.owner != account && !onShelf) return@route call.error(404, "Deck not found")
        val versions = if (call.query["versions"] == "latest") d.versions.takeLast(1) else d.versions
        call.respond(200, buildJsonObject {
            put("id", d.id); put("kind", d.kind); put("status", d.status); d.access?.let { put("access", it) }
            if (d.owner == account) d.shareToken?.let { put("shareToken", it) }
            put("title", titleJson(d)); put("slug", d.slug); put("manifest", d.manifest)
            put("versions", buildJsonArray {
                versions.forEach { v ->
                    add(buildJsonObject {
                        put("id", v.id); put("createdAt", v.createdAt); put("artifactKey", v.artifactKey)
                        // A draft has no published artifact: the viewer asks for a preview instead.
                        if (d.status == "published") put("artifactUrl", heldOrMintedArtifactUrl(d.id, v.id, call.query["held"]))
                    })
                }
            })
        })
    }
    route("POST", "/api/decks/{id}/pin") { call ->
        val account = call.requireAccount() ?: return@route
        val id = call.param("id")
        val pinned = call.json()["pinned"]?.jsonPrimitive?.booleanOrNull ?: return@route call.error(400, "pinned is required")
        val at = if (pinned) Instant.now().toString() else null
        val own = decks.firstOrNull { it.id == id && it.owner == account }
        val entry = shelf.firstOrNull { it.deckId == id && it.account == account }
        when {
            own != null -> { own.pinned = pinned; own.pinnedAt = at }
            entry != null -> { entry.pinned = pinned; entry.pinnedAt = at; entry.updatedAt = Instant.now().toString() }
            else -> return@route call.error(404, "Deck not found")
        }
        call.respond(200, buildJsonObject { put("ok", true); put("pinned", pinned); at?.let { put("pinnedAt", it) } })
    }
    route("GET", "/api/decks/{id}/preview") { call ->
        val account = call.requireAccount() ?: return@route
        val d = deck(call.param("id"))?.takeIf { it.owner == account } ?: return@route call.error(404, "Deck not found")
        val v = d.versions.lastOrNull() ?: return@route call.error(409, "Nothing to preview yet")
        // A fresh signed-looking link each time, as the real preview links expire.
        call.respond(200, buildJsonObject { put("previewUrl", "${artifactUrl(v)}?preview=${UUID.randomUUID()}") })
    }
    route("GET", "/api/library/events") { call ->
        val account = call.requireAccount() ?: return@route
        call.sse { send ->
            var seen = libraryView(account)
            var quiet = 0
            while (true) {
                Thread.sleep(150)
                val now = libraryView(account)
                for ((id, body) in now) {
                    val was = seen[id]
                    if (was != body) send("library", libraryEvent(if (was == null) "deck_added" else "deck_updated", id))
                }
                for (id in seen.keys - now.keys) send("library", libraryEvent("deck_removed", id))
                seen = now
                // A comment-like ping now and then, so a closed client is noticed and the thread ends.
                if (++quiet % 40 == 0) send("ping", "{}")
            }
        }
    }
}

private fun libraryEvent(reason: String, deckId: String): String =
    buildJsonObject { put("reason", reason); put("deckId", deckId); put("at", Instant.now().toString()) }.toString()

private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
private fun JsonObject.strings(key: String): List<String>? = (this[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
private fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull

private fun stubDeckFrom(o: JsonObject): StubDeck {
    val id = o.str("id")!!
    return StubDeck(
        id = id, title = o.str("title") ?: "", owner = o.str("owner") ?: "",
        slug = o.str("slug") ?: id, status = o.str("status") ?: "published", kind = o.str("kind") ?: "deck",
        access = o.str("access"), languages = o.strings("languages") ?: listOf("en"), tags = o.strings("tags").orEmpty(),
        updatedAt = o.str("updatedAt") ?: Instant.now().toString(), pinned = o.bool("pinned") ?: false,
        pinnedAt = o.str("pinnedAt"), shareToken = o.str("shareToken"),
        titles = (o["titles"] as? JsonObject)?.mapValues { it.value.jsonPrimitive.content }.orEmpty(),
        manifest = o["manifest"] as? JsonObject ?: JsonObject(emptyMap()),
        versions = CopyOnWriteArrayList((o["versions"] as? JsonArray).orEmpty().map {
            val v = it.jsonObject
            StubDeckVersion(v.str("id")!!, v.str("createdAt") ?: "", v.str("artifactKey") ?: "$id/${v.str("id")}")
        }),
    )
}

private fun stubShelfFrom(o: JsonObject) = StubShelfEntry(
    account = o.str("account")!!, deckId = o.str("deckId")!!, provenance = o.str("provenance") ?: "shared",
    senderEmail = o.str("senderEmail") ?: "", savedAt = o.str("savedAt"), authorized = o.bool("authorized") ?: true,
    canPresent = o.bool("canPresent") ?: false, saved = o.bool("saved") ?: false, freshness = o.str("freshness"),
    pinned = o.bool("pinned") ?: false, pinnedAt = o.str("pinnedAt"),
)
