// Stand-in for the Cue backend's viewer endpoints: signed artifact addresses (`/g/{grant}/d/{deck}/{version}/…`,
// minted and extended by `/api/decks/{id}/artifact-url`), the viewer bundle a link arrival opens
// (`/api/decks/{id}/viewer?k=&r=`), media URLs, slide thumbnails, the view beacon (`/api/view-events`), and the
// artifact itself: a small HTML deck per version whose engine speaks the `deck:*` bridge messages.
package com.bellavan.cue.stub

import java.io.ByteArrayOutputStream
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.put

/** One signed artifact grant: the address `/g/{token}/d/{deckId}/{versionId}/` is honoured until [expiresAtMs]. */
class ArtifactGrant(val token: String, val deckId: String, val versionId: String, @Volatile var expiresAtMs: Long)

class ViewerState {
    val grants = ConcurrentHashMap<String, ArtifactGrant>()
    /** Every beacon event received, in arrival order. */
    val viewEvents = CopyOnWriteArrayList<JsonObject>()
    /** How long a minted or extended grant lives. */
    @Volatile var grantTtlMs: Long = 15 * 60_000L
}

val StubServer.viewer: ViewerState get() = area("viewer") { ViewerState() }

/** Mint a signed address for [versionId] of [deckId]. */
fun StubServer.mintArtifactUrl(deckId: String, versionId: String): String {
    val g = ArtifactGrant("agr_" + UUID.randomUUID().toString().replace("-", ""), deckId, versionId, System.currentTimeMillis() + viewer.grantTtlMs)
    viewer.grants[g.token] = g
    return "$origin/g/${g.token}/d/$deckId/$versionId/index.html"
}

/**
 * The detail's artifact address for [versionId] of [deckId]: the [held] grant's own address, extended, while it is
 * live and of that deck and version; else a freshly minted one.
 */
fun StubServer.heldOrMintedArtifactUrl(deckId: String, versionId: String, held: String?): String {
    val g = held?.let { viewer.grants[it] }
    if (g == null || g.deckId != deckId || g.versionId != versionId || g.expiresAtMs <= System.currentTimeMillis()) return mintArtifactUrl(deckId, versionId)
    g.expiresAtMs = System.currentTimeMillis() + viewer.grantTtlMs
    return "$origin/g/${g.token}/d/$deckId/$versionId/index.html"
}

/**
 * Who may view [d]: its owner, an account it is on the shelf of, an account holding a participant in an open room of
 * it (a talk's audience), anyone for public, the share key for link.
 */
private fun Call.mayView(d: StubDeck): Boolean {
    val account = account()
    if (account != null && (d.owner == account || server.shelf.any { it.account == account && it.deckId == d.id && it.authorized })) return true
    if (account != null && server.rooms.values.any { r -> r.deckId == d.id && !r.ended && !r.revoked && r.participants.values.any { it.account == account } }) return true
    return when (d.access) {
        "public" -> d.status == "published"
        "link" -> d.status == "published" && d.shareToken != null && query["k"] == d.shareToken
        else -> false
    }
}

private fun JsonObject.list(key: String): JsonArray = (this[key] as? JsonArray) ?: JsonArray(emptyList())

private fun slideTitles(d: StubDeck): List<String> =
    d.manifest.list("navTitles").map { t ->
        (t as? JsonObject)?.let { (it["en"] as? JsonPrimitive)?.contentOrNull ?: it.values.firstOrNull()?.let { v -> (v as? JsonPrimitive)?.contentOrNull } }
            ?: (t as? JsonPrimitive)?.contentOrNull.orEmpty()
    }.ifEmpty { listOf(d.title) }

fun StubServer.viewerRoutes() {
    route("GET", "/api/decks/{id}/viewer") { call ->
        val d = deck(call.param("id")) ?: return@route call.error(404, "Deck not found")
        if (!call.mayView(d)) return@route call.error(403, "You don't have access to this deck", "forbidden")
        val v = d.versions.lastOrNull() ?: return@route call.error(404, "Deck has no version")
        val account = call.account()
        call.respond(200, buildJsonObject {
            put("url", mintArtifactUrl(d.id, v.id)); put("title", d.title); put("kind", d.kind)
            put("languages", d.manifest["languages"] ?: JsonArray(d.languages.map(::JsonPrimitive)))
            d.manifest["defaultLang"]?.let { put("defaultLang", it) }
            put("slideCount", slideTitles(d).size)
            put("tier", if (account == d.owner) "owner" else d.access ?: "public")
            put("canSave", account != null && account != d.owner)
            put("saved", shelf.any { it.account == account && it.deckId == d.id && it.saved })
            d.manifest["navTitles"]?.let { put("navTitles", it) }
            d.manifest["hidden"]?.let { put("hidden", it) }
            d.manifest["asks"]?.let { put("asks", it) }
        })
    }
    route("POST", "/api/decks/{id}/artifact-url") { call ->
        val d = deck(call.param("id")) ?: return@route call.error(404, "Deck not found")
        if (!call.mayView(d)) return@route call.error(403, "You don't have access to this deck", "forbidden")
        val v = d.versions.lastOrNull() ?: return@route call.error(404, "Deck has no version")
        val held = (call.json()["token"] as? JsonPrimitive)?.contentOrNull?.let { viewer.grants[it] }
        // A live grant of the current version is extended in place; anything else gets a fresh address.
        if (held != null && held.deckId == d.id && held.versionId == v.id && held.expiresAtMs > System.currentTimeMillis()) {
            held.expiresAtMs = System.currentTimeMillis() + viewer.grantTtlMs
            call.respond(200, buildJsonObject { put("extended", true) })
        } else {
            call.respond(200, buildJsonObject { put("extended", false); put("url", mintArtifactUrl(d.id, v.id)) })
        }
    }
    route("GET", "/api/decks/{id}/media-urls") { call ->
        val d = deck(call.param("id")) ?: return@route call.error(404, "Deck not found")
        if (!call.mayView(d)) return@route call.error(403, "You don't have access to this deck", "forbidden")
        val tier = call.query["tier"] ?: return@route call.error(400, "tier is required")
        if (tier !in listOf("lite", "phone", "desktop", "stage")) return@route call.error(400, "tier must be one of lite, phone, desktop, stage")
        val v = d.versions.lastOrNull() ?: return@route call.error(404, "Deck has no version")
        val expires = System.currentTimeMillis() + viewer.grantTtlMs
        val token = mintArtifactUrl(d.id, v.id).substringAfter("/g/").substringBefore('/')
        call.respond(200, buildJsonObject {
            put("tier", tier)
            put("urls", buildJsonObject { put("cover", "$origin/g/$token/d/${d.id}/${v.id}/media/$tier/cover.png") })
            put("expiresAt", Instant.ofEpochMilli(expires).toString())
        })
    }
    route("GET", "/api/decks/{id}/slide-thumb/{n}") { call ->
        val d = deck(call.param("id")) ?: return@route call.error(404, "Deck not found")
        if (!call.mayView(d)) return@route call.error(403, "You don't have access to this deck", "forbidden")
        val n = call.param("n").toIntOrNull() ?: return@route call.error(400, "Bad slide index")
        if (n !in slideTitles(d).indices) return@route call.error(404, "No such slide")
        call.respondBytes(200, "image/png", thumbPng(n))
    }
    route("POST", "/api/view-events") { call ->
        val event = call.json()
        if (event["deckId"] == null || event["phase"] == null) return@route call.error(400, "deckId and phase are required")
        viewer.viewEvents += event
        call.respondText(204, "")
    }
    // The artifact at its signed address; an expired or unknown grant is refused.
    route("GET", "/g/{token}/d/{deck}/{version}/*") { call ->
        val g = viewer.grants[call.param("token")]
        if (g == null || g.deckId != call.param("deck") || g.versionId != call.param("version")) return@route call.error(403, "Unknown artifact grant")
        if (g.expiresAtMs <= System.currentTimeMillis()) return@route call.error(403, "Artifact grant expired", "expired")
        serveArtifact(call, g.deckId)
    }
    // The unsigned address (`/artifacts/{deckId}/{versionId}/…`) of library thumbnails, draft previews, present
    // sources and offline manifests.
    route("GET", "/artifacts/{deck}/{version}/*") { call -> serveArtifact(call, call.param("deck")) }
}

private fun StubServer.serveArtifact(call: Call, deckId: String) {
    val d = deck(deckId) ?: return call.error(404, "Deck not found")
    val file = call.exchange.requestURI.path.substringAfterLast('/')
    when {
        file.endsWith(".png") -> call.respondBytes(200, "image/png", thumbPng(0))
        else -> call.respondText(200, artifactHtml(d), "text/html; charset=utf-8")
    }
}

/** The deck's engine: one section per slide, `deck:report` on every move, `deck:nav` / `deck:goto` / `deck:lang` in. */
private fun artifactHtml(d: StubDeck): String {
    val titles = d.manifest.list("navTitles").map { it.toString() }.ifEmpty { listOf(JsonPrimitive(d.title).toString()) }
    return """
        <!doctype html><html><head><meta charset="utf-8"><title>${d.title.replace("<", "&lt;")}</title></head>
        <body style="margin:0;background:#111;color:#eee;font-family:sans-serif">
        <main id="deck"></main>
        <script>
        (function () {
          var titles = [${titles.joinToString(",")}];
          var params = new URLSearchParams(location.search);
          var lang = params.get('lang') || ${JsonPrimitive(d.manifest["defaultLang"]?.let { (it as? JsonPrimitive)?.contentOrNull } ?: "en")};
          var slide = 0;
          function text(t) { return typeof t === 'string' ? t : (t[lang] || t.en || Object.values(t)[0] || ''); }
          function render() {
            document.getElementById('deck').innerHTML = '<h1>' + text(titles[slide]) + '</h1><p>' + (slide + 1) + ' / ' + titles.length + '</p>';
            window.postMessage({ type: 'deck:report', slideIndex: slide, stepIndex: 0, stepCount: 1, count: titles.length, lang: lang, caps: ['room'] }, '*');
          }
          function go(i) { slide = Math.max(0, Math.min(titles.length - 1, i)); render(); }
          window.addEventListener('message', function (e) {
            var m = e.data || {};
            if (m.type === 'deck:nav') go(slide + (m.delta || 0));
            else if (m.type === 'deck:goto') go(m.slideIndex || 0);
            else if (m.type === 'deck:lang') { lang = m.lang || lang; render(); }
          });
          render();
        })();
        </script></body></html>
    """.trimIndent()
}

/** A 16×9 PNG in a shade picked by the slide number. */
private fun thumbPng(n: Int): ByteArray {
    val w = 16; val h = 9
    val shade = (40 + (n * 37) % 180).toByte()
    val raw = ByteArrayOutputStream()
    repeat(h) { raw.write(0); repeat(w) { raw.write(shade.toInt()); raw.write(shade.toInt()); raw.write(0x60) } }
    val idat = ByteArrayOutputStream().also { DeflaterOutputStream(it).use { z -> z.write(raw.toByteArray()) } }.toByteArray()
    val out = ByteArrayOutputStream()
    out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
    fun chunk(type: String, data: ByteArray) {
        val len = data.size
        out.write(byteArrayOf((len ushr 24).toByte(), (len ushr 16).toByte(), (len ushr 8).toByte(), len.toByte()))
        val td = type.encodeToByteArray() + data
        out.write(td)
        val crc = CRC32().apply { update(td) }.value
        out.write(byteArrayOf((crc ushr 24).toByte(), (crc ushr 16).toByte(), (crc ushr 8).toByte(), crc.toByte()))
    }
    chunk("IHDR", byteArrayOf(0, 0, 0, w.toByte(), 0, 0, 0, h.toByte(), 8, 2, 0, 0, 0))
    chunk("IDAT", idat)
    chunk("IEND", ByteArray(0))
    return out.toByteArray()
}
