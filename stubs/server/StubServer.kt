// Stand-in for the Cue backend (the app origin: API, auth, event streams) and the room server (the room
// origin): a small working server on com.sun.net.httpserver at 127.0.0.1, its state in memory, loaded from
// seed.json beside this file. Each area of the app adds its endpoints in a file of its own here
// (`fun StubServer.xxxRoutes()`), registered in `init` below.
package com.bellavan.cue.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

class StubServer(seedFile: File = File("stubs/server/seed.json")) {
    val seed: JsonObject = Json.parseToJsonElement(seedFile.readText()).jsonObjectOrEmpty()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val routes = mutableListOf<Route>()
    private val areas = ConcurrentHashMap<String, Any>()

    /** `http://127.0.0.1:<port>`: the app's server origin and the room origin alike. */
    val origin: String get() = "http://127.0.0.1:${http.address.port}"

    init {
        // Each area's endpoints (one line each).
        viewerRoutes()
        shareRoutes()
        authRoutes()
        authorRoutes()
        screensRoutes()
        liveRoutes()
        deckRoutes()
        presentRoutes()
        captionRoutes()
        askRoutes()
        avRoutes()
        offlineRoutes()
        updateRoutes()
    }

    /** Registers a handler; `{name}` in the pattern matches one path segment, a trailing `*` the rest. */
    fun route(method: String, pattern: String, handler: (Call) -> Unit) {
        routes += Route(method, pattern.trim('/').split('/'), handler)
    }

    /** Shared in-memory state of one area, made once from the seed. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> area(key: String, init: () -> T): T = areas.getOrPut(key) { init() } as T

    fun start(): StubServer {
        http.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        http.createContext("/") { ex -> dispatch(ex) }
        http.start()
        log("stub server at $origin")
        return this
    }

    fun stop() = http.stop(0)

    private fun dispatch(ex: HttpExchange) {
        try {
            val path = ex.requestURI.rawPath.trim('/').split('/')
            for (r in routes) {
                if (r.method != ex.requestMethod) continue
                val params = r.match(path) ?: continue
                r.handler(Call(this, ex, params))
                return
            }
            Call(this, ex, emptyMap()).error(404, "Not found")
        } catch (e: Exception) {
            log("stub server: ${ex.requestMethod} ${ex.requestURI} failed: $e")
            runCatching { Call(this, ex, emptyMap()).error(500, e.message ?: "Server error") }
        } finally {
            ex.close()
        }
    }

    private class Route(val method: String, val parts: List<String>, val handler: (Call) -> Unit) {
        fun match(path: List<String>): Map<String, String>? {
            val out = HashMap<String, String>()
            for ((i, p) in parts.withIndex()) {
                if (p == "*") { out["*"] = path.drop(i).joinToString("/") { decode(it) }; return out }
                val seg = path.getOrNull(i) ?: return null
                if (p.startsWith("{") && p.endsWith("}")) out[p.substring(1, p.length - 1)] = decode(seg)
                else if (p != seg) return null
            }
            return if (path.size == parts.size) out else null
        }
    }

    companion object {
        val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = false }
        fun decode(s: String): String = URLDecoder.decode(s, Charsets.UTF_8)
        fun log(line: String) = println("[stub] $line")
    }
}

fun JsonElement.jsonObjectOrEmpty(): JsonObject = this as? JsonObject ?: JsonObject(emptyMap())

/** One request: its path parameters, query, body, cookies, and the ways to answer it. */
class Call(val server: StubServer, val exchange: HttpExchange, val params: Map<String, String>) {
    val query: Map<String, String> by lazy {
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { it.substringBefore('=').let(StubServer::decode) to StubServer.decode(it.substringAfter('=', "")) }
    }
    val body: String by lazy { exchange.requestBody.readBytes().decodeToString() }
    val form: Map<String, String> by lazy {
        body.split('&').filter { it.isNotEmpty() }
            .associate { StubServer.decode(it.substringBefore('=')) to StubServer.decode(it.substringAfter('=', "")) }
    }
    fun json(): JsonObject = runCatching { StubServer.json.parseToJsonElement(body).jsonObjectOrEmpty() }.getOrDefault(JsonObject(emptyMap()))
    fun param(name: String): String = params.getValue(name)
    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)
    fun cookie(name: String): String? = header("Cookie")?.split(';')?.map { it.trim() }
        ?.firstOrNull { it.startsWith("$name=") }?.substringAfter('=')

    fun setCookie(name: String, value: String, maxAge: Int? = null) {
        exchange.responseHeaders.add("Set-Cookie", "$name=$value; Path=/; HttpOnly" + (maxAge?.let { "; Max-Age=$it" } ?: ""))
    }

    fun respond(status: Int, body: JsonElement) = respondBytes(status, "application/json", body.toString().encodeToByteArray())

    fun respondText(status: Int, text: String, type: String = "text/plain; charset=utf-8") =
        respondBytes(status, type, text.encodeToByteArray())

    fun respondBytes(status: Int, type: String, bytes: ByteArray) {
        exchange.responseHeaders.set("Content-Type", type)
        // A HEAD answer carries no body.
        val body = if (exchange.requestMethod == "HEAD") ByteArray(0) else bytes
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.use { it.write(body) }
    }

    /** The error shape the app reads: `{"error": message, "code": code}`. */
    fun error(status: Int, message: String, code: String? = null) =
        respond(status, buildJsonObject { put("error", message); code?.let { put("code", it) } })

    /** Opens a `text/event-stream` and hands [body] a sender; the stream closes when [body] returns. */
    fun sse(body: (send: (event: String?, data: String) -> Unit) -> Unit) {
        exchange.responseHeaders.set("Content-Type", "text/event-stream")
        exchange.responseHeaders.set("Cache-Control", "no-cache")
        exchange.sendResponseHeaders(200, 0)
        val out = exchange.responseBody
        body { event, data ->
            val frame = buildString {
                event?.let { append("event: ").append(it).append('\n') }
                data.lines().forEach { append("data: ").append(it).append('\n') }
                append('\n')
            }
            out.write(frame.encodeToByteArray()); out.flush()
        }
        out.close()
    }
}
