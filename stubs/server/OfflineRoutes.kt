// Stand-in for the Cue backend's offline endpoint: `/api/decks/{id}/offline-manifest`, the manifest of the files a
// kept deck downloads (the latest published version's artifact under `/artifacts/…`, served by ViewerRoutes), with
// the size and SHA-256 of each file computed here from the bytes that address serves.
package com.bellavan.cue.stub

import java.net.URI
import java.security.MessageDigest
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The files of a kept deck, relative to its artifact base. */
private val OFFLINE_FILES = listOf("index.html", "thumb.png")

fun StubServer.offlineRoutes() {
    route("GET", "/api/decks/{id}/offline-manifest") { call ->
        val account = call.account()
        val d = deck(call.param("id"))
        val version = d?.versions?.lastOrNull()
        if (d == null || version == null || d.status != "published") return@route call.error(404, "Deck not found")
        val allowed = (account != null && (d.owner == account || shelf.any { it.account == account && it.deckId == d.id && it.authorized })) ||
            d.access == "public" || (d.access == "link" && d.shareToken != null && call.query["k"] == d.shareToken)
        if (!allowed) return@route if (account == null) call.error(401, "Not signed in", "unauthenticated") else call.error(403, "Not allowed")
        val base = artifactUrl(version).removeSuffix("index.html")
        val files = OFFLINE_FILES.map { path ->
            val bytes = URI(base + path).toURL().readBytes()
            buildJsonObject {
                put("path", path); put("bytes", bytes.size)
                put("sha256", MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) })
            }
        }
        call.respond(200, buildJsonObject {
            put("deckId", d.id); put("versionId", version.id); put("kind", d.kind); put("title", d.title)
            put("languages", JsonArray(d.languages.map { JsonPrimitive(it) }))
            put("access", d.access ?: "gated"); put("base", base); put("files", JsonArray(files))
        })
    }
}
