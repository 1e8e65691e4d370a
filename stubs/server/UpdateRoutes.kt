// Stand-in for the backend's self-hosted Android update: `GET /api/app-version` names the release in
// seed.json "update" with the SHA-256 it computes from the APK file it serves, and `GET /downloads/{name}`
// serves that APK with byte ranges (`Range: bytes=N-`, honoured while `If-Range` matches `Last-Modified`) so
// an interrupted download resumes. stubs/server/update/cue-930.apk is a minimal APK (manifest only, package
// com.bellavan.cue, versionCode 930) made with aapt and signed with jarsigner (v1) by a stand-in key.
package com.bellavan.cue.stub

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.concurrent.CopyOnWriteArrayList

class UpdateState(seed: JsonObject) {
    val release: JsonObject? = seed["update"] as? JsonObject
    val apk = File(release?.get("apk")?.jsonPrimitive?.content ?: "stubs/server/update/cue-930.apk")
    val bytes: ByteArray by lazy { apk.readBytes() }
    val lastModified: String = DateTimeFormatter.RFC_1123_DATE_TIME
        .format(Instant.now().truncatedTo(ChronoUnit.SECONDS).atOffset(ZoneOffset.UTC))
    /** The next download stops after this many body bytes, as a dropped connection would. */
    @Volatile var dropNextAfter: Int? = null
    /** Serve bytes other than the ones the release's hash names, as a damaged mirror would. */
    @Volatile var damaged: Boolean = false
    /** The `Range` header of each download request (null for a whole-file request). */
    val ranges = CopyOnWriteArrayList<String>()
}

val StubServer.update: UpdateState get() = area("update") { UpdateState(seed) }

private fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

fun StubServer.updateRoutes() {
    route("GET", "/api/app-version") { call ->
        val u = update
        val r = u.release ?: return@route call.respond(200, buildJsonObject { })
        call.respond(200, buildJsonObject {
            put("android", buildJsonObject {
                put("versionCode", r.getValue("versionCode").jsonPrimitive.content.toLong())
                put("versionName", r.getValue("versionName").jsonPrimitive.content)
                put("apkUrl", "/downloads/${u.apk.name}")
                put("sha256", sha256Hex(u.bytes))
                r["notes"]?.let { put("notes", it.jsonPrimitive.content) }
                r["releasedAt"]?.let { put("releasedAt", it.jsonPrimitive.content) }
            })
        })
    }
    route("GET", "/downloads/{name}") { call ->
        val u = update
        if (call.param("name") != u.apk.name) return@route call.error(404, "Not found")
        val body = if (u.damaged) u.bytes.copyOf().also { it[it.size / 2] = (it[it.size / 2] + 1).toByte() } else u.bytes
        val range = call.header("Range")
        u.ranges += range ?: ""
        // A range is honoured only while the client's validator still names this file.
        val from = range?.let { Regex("^bytes=(\\d+)-$").find(it)?.groupValues?.get(1)?.toLongOrNull() }
            ?.takeIf { call.header("If-Range").let { v -> v == null || v == u.lastModified } }
        val headers = call.exchange.responseHeaders
        headers.set("Last-Modified", u.lastModified)
        headers.set("Accept-Ranges", "bytes")
        if (from != null && from >= body.size) {
            headers.set("Content-Range", "bytes */${body.size}")
            return@route call.respondBytes(416, "text/plain", ByteArray(0))
        }
        val start = from?.toInt() ?: 0
        if (from != null) headers.set("Content-Range", "bytes $start-${body.size - 1}/${body.size}")
        val slice = body.copyOfRange(start, body.size)
        val drop = u.dropNextAfter.also { u.dropNextAfter = null }
        headers.set("Content-Type", "application/vnd.android.package-archive")
        call.exchange.sendResponseHeaders(if (from != null) 206 else 200, slice.size.toLong())
        // A dropped connection sends part of the body and closes.
        call.exchange.responseBody.write(if (drop != null) slice.copyOf(minOf(drop, slice.size)) else slice)
        call.exchange.responseBody.flush()
    }
}
