// Stand-in for the backend's authoring endpoints: the template catalogue (`/api/templates`), a template's source
// files and cover (`/tpl/{slug}.jpg`), deck submission (`/api/decks/submit`) and the build job it starts
// (`/api/jobs/{id}` and its `events` stream). The job really builds the deck: it reads the submitted `slides.md`
// (one `# heading` per slide, `> ` lines as speaker notes), reports each step, and on success adds the deck,
// as a draft of the submitting account, to the library (DeckRoutes). State: seed.json "templates".
package com.bellavan.cue.stub

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.awt.Color
import java.awt.GradientPaint
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO

class StubTemplate(val slug: String, val title: String, val files: Map<String, String>)

class StubJob(val id: String, val deckId: String, val account: String) {
    class Step(val id: Int, val kind: String, val text: String, val at: String)
    @Volatile var status = "queued"
    @Volatile var error: String? = null
    val steps = CopyOnWriteArrayList<Step>()
    val lock = Object()
    fun json(origin: String): JsonObject = buildJsonObject {
        put("id", id); put("status", status)
        if (status == "succeeded") put("result", buildJsonObject { put("previewUrl", "$origin/api/decks/$deckId/preview") })
        if (status == "failed") put("result", buildJsonObject { put("error", error) })
    }
}

class AuthorState(seed: JsonObject) {
    val templates = CopyOnWriteArrayList(seed["templates"]?.jsonArray.orEmpty().map { t ->
        val o = t.jsonObject
        StubTemplate(o.getValue("slug").jsonPrimitive.content, o["title"]?.jsonPrimitive?.content ?: "",
            o["files"]?.jsonObject.orEmpty().mapValues { it.value.jsonPrimitive.content })
    })
    val jobs = ConcurrentHashMap<String, StubJob>()
    /** Pause between a job's steps, so its stream is seen to progress. */
    @Volatile var stepMs = 120L
}

val StubServer.author: AuthorState get() = area("author") { AuthorState(seed) }

private class Slide(val title: String, val notes: String)

/** `# Heading` starts a slide; `> text` lines are its speaker notes. */
private fun parseSlides(md: String): List<Slide> {
    val out = mutableListOf<Pair<String, StringBuilder>>()
    md.lines().forEach { line ->
        when {
            line.startsWith("# ") -> out += line.removePrefix("# ").trim() to StringBuilder()
            line.startsWith("> ") && out.isNotEmpty() -> out.last().second.append(line.removePrefix("> ").trim()).append(' ')
        }
    }
    return out.map { Slide(it.first, it.second.toString().trim()) }
}

private fun StubServer.runJob(job: StubJob, title: String, files: Map<String, String>) {
    fun step(kind: String, text: String) {
        Thread.sleep(author.stepMs)
        synchronized(job.lock) {
            job.steps += StubJob.Step(job.steps.size + 1, kind, text, Instant.now().toString())
            job.lock.notifyAll()
        }
    }
    fun finish(status: String, error: String? = null) = synchronized(job.lock) { job.error = error; job.status = status; job.lock.notifyAll() }
    job.status = "running"
    step("info", "Reading ${files.size} source file(s)")
    val md = files["slides.md"]
    val slides = md?.let(::parseSlides).orEmpty()
    if (slides.isEmpty()) {
        step("gate", "No slides found: slides.md needs at least one '# ' heading")
        return finish("failed", "The source has no slides.")
    }
    slides.forEachIndexed { i, s -> step("model", "Slide ${i + 1}: ${s.title}") }
    step("gate", "${slides.size} slides checked")
    val version = StubDeckVersion("v1", Instant.now().toString(), "${job.deckId}/v1")
    decks += StubDeck(job.deckId, title, job.account, status = "draft", access = null,
        manifest = buildJsonObject {
            put("navTitles", kotlinx.serialization.json.JsonArray(slides.map { JsonObject(mapOf("en" to JsonPrimitive(it.title))) }))
            put("notes", kotlinx.serialization.json.JsonArray(slides.map { JsonObject(mapOf("en" to JsonPrimitive(it.notes))) }))
            put("defaultLang", "en")
            put("languages", kotlinx.serialization.json.JsonArray(listOf(JsonPrimitive("en"))))
        }, versions = CopyOnWriteArrayList(listOf(version)))
    step("tool", "Saved deck ${job.deckId}")
    finish("succeeded")
}

private fun cover(t: StubTemplate): ByteArray {
    val img = BufferedImage(400, 224, BufferedImage.TYPE_INT_RGB)
    val g = img.createGraphics()
    val hue = (t.slug.hashCode() and 0xffff) / 65535f
    g.paint = GradientPaint(0f, 0f, Color.getHSBColor(hue, 0.5f, 0.6f), 400f, 224f, Color.getHSBColor(hue, 0.4f, 0.25f))
    g.fillRect(0, 0, 400, 224)
    g.color = Color.WHITE
    g.drawString(t.title, 16, 200)
    g.dispose()
    return ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }.toByteArray()
}

fun StubServer.authorRoutes() {
    route("GET", "/api/templates") { call ->
        call.requireAccount() ?: return@route
        call.respond(200, buildJsonObject {
            put("templates", kotlinx.serialization.json.JsonArray(author.templates.map { buildJsonObject { put("slug", it.slug); put("title", it.title) } }))
        })
    }
    route("GET", "/api/templates/{slug}/source") { call ->
        call.requireAccount() ?: return@route
        val t = author.templates.firstOrNull { it.slug == call.param("slug") } ?: return@route call.error(404, "No such template", "not_found")
        call.respond(200, buildJsonObject { put("files", JsonObject(t.files.mapValues { JsonPrimitive(it.value) })) })
    }
    route("GET", "/tpl/{file}") { call ->
        val t = author.templates.firstOrNull { "${it.slug}.jpg" == call.param("file") } ?: return@route call.error(404, "No such cover")
        call.respondBytes(200, "image/jpeg", cover(t))
    }
    route("POST", "/api/decks/submit") { call ->
        val account = call.requireAccount() ?: return@route
        val b = call.json()
        val title = (b["title"] as? JsonPrimitive)?.contentOrNull?.trim().orEmpty()
        val files = (b["files"] as? JsonObject)?.mapValues { (it.value as? JsonPrimitive)?.contentOrNull.orEmpty() }
        if (title.isEmpty() || files == null) return@route call.error(400, "A title and the source files are needed", "invalid_request")
        val job = StubJob("job-" + UUID.randomUUID().toString().take(8), "d-" + UUID.randomUUID().toString().take(8), account)
        author.jobs[job.id] = job
        Thread({ runCatching { runJob(job, title, files) }.onFailure { synchronized(job.lock) { job.error = it.message; job.status = "failed"; job.lock.notifyAll() } } },
            "stub-job-${job.id}").apply { isDaemon = true }.start()
        StubServer.log("job ${job.id} building deck ${job.deckId} \"$title\" for $account")
        call.respond(202, buildJsonObject { put("deckId", job.deckId); put("jobId", job.id) })
    }
    route("GET", "/api/jobs/{id}") { call ->
        val account = call.requireAccount() ?: return@route
        val job = author.jobs[call.param("id")]?.takeIf { it.account == account } ?: return@route call.error(404, "No such job", "not_found")
        call.respond(200, job.json(origin))
    }
    route("GET", "/api/jobs/{id}/events") { call ->
        val account = call.requireAccount() ?: return@route
        val job = author.jobs[call.param("id")]?.takeIf { it.account == account } ?: return@route call.error(404, "No such job", "not_found")
        var sent = call.header("Last-Event-ID")?.toIntOrNull() ?: 0
        call.sse { send ->
            while (true) {
                val (fresh, terminal) = synchronized(job.lock) {
                    if (job.steps.size <= sent && job.status != "succeeded" && job.status != "failed") job.lock.wait(1000)
                    job.steps.drop(sent) to (job.status == "succeeded" || job.status == "failed")
                }
                fresh.forEach { s ->
                    send("progress", buildJsonObject { put("id", s.id); put("kind", s.kind); put("text", s.text); put("at", s.at) }.toString())
                    sent = s.id
                }
                if (terminal && sent >= job.steps.size) { send("done", job.json(origin).toString()); break }
            }
        }
    }
}
