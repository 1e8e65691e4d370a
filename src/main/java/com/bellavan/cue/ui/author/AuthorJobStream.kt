package com.bellavan.cue.ui.author

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bellavan.cue.R
import com.bellavan.cue.core.SSEFrame
import com.bellavan.cue.core.SSEParser
import com.bellavan.cue.core.UiText
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlin.io.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Drives one job to a terminal state by streaming
 * `GET /api/jobs/{jobId}/events` as server-sent events.
 *
 * Each open sends `Last-Event-ID` — the highest `id` seen — and ids already
 * seen are skipped, so a drop/reconnect doesn't duplicate [lines]. Between
 * (re)connects it checks `GET /api/jobs/{jobId}` for a terminal record.
 * `runLoop` runs as a single coroutine, so there is exactly one outstanding
 * connect at a time.
 *
 * The run ends on a server `event: done`, a terminal job record, or a
 * non-successful stream response.
 */
class AuthorJobStream(
    client: OkHttpClient,
    private val api: AuthorApi,
    private val appOrigin: HttpUrl,
    private val scope: CoroutineScope
) {
    /** Observable progress for the UI. */
    sealed interface Phase {
        data object Idle : Phase
        data object Streaming : Phase
        data class Succeeded(val record: JobRecord) : Phase
        /** [message] describes why the run failed. */
        data class Failed(val message: UiText) : Phase
    }

    var lines by mutableStateOf<List<ProgressEvent>>(emptyList())
        private set
    var phase by mutableStateOf<Phase>(Phase.Idle)
        private set

    /** Highest progress `id` seen; sent as `Last-Event-ID` on reconnect. */
    var lastEventId: Int? = null
        private set

    /** Fires exactly once on the first terminal record. */
    var onFinished: ((JobRecord) -> Unit)? = null

    /**
     * A read timeout of 0 disables it, so a stream that stays idle between events is not cut off.
     */
    private val streamingClient = client.newBuilder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()
    private val seenIds = mutableSetOf<Int>()
    private var finished = false
    private var failureStreak = 0
    private var jobId: String? = null
    private var loopJob: Job? = null
    @Volatile
    private var currentCall: Call? = null

    fun start(jobId: String) {
        // Once finished, start is a no-op. stop leaves finished and lastEventId intact, so a later
        // start resumes from the last id.
        if (finished) return
        this.jobId = jobId
        phase = Phase.Streaming
        startLoop()
    }

    fun stop() {
        loopJob?.cancel(); loopJob = null
        currentCall?.cancel()
    }

    private fun startLoop() {
        // Cancel any prior loop/connection so only one is ever in flight.
        loopJob?.cancel()
        currentCall?.cancel()
        loopJob = scope.launch { runLoop() }
    }

    private suspend fun runLoop() {
        while (coroutineContext.isActive && !finished) {
            try {
                openStream()
            } catch (e: CancellationException) {
                // Rethrown so cancellation ends the loop instead of counting as a failure.
                throw e
            } catch (e: Exception) {
                failureStreak++
            }
            if (!coroutineContext.isActive || finished) return
            // A dropped/failed connection: gap-fill state from the job record.
            val record = try {
                api.job(jobId ?: "")
            } catch (e: Exception) {
                null
            }
            if (record != null && record.isTerminal()) {
                finalize(record)
                return
            }
            if (!coroutineContext.isActive || finished) return
            // The failure streak is clamped to 1..3, so the wait is 1 s, 2 s, then 3 s for every
            // later failure. After any 2xx open the streak is 0, which still waits 1 s.
            delay((1000.0 * minOf(3.0, maxOf(1.0, failureStreak.toDouble()))).toLong())
        }
    }

    private suspend fun openStream() {
        val id = jobId ?: return
        val url = appOrigin.newBuilder()
            .addPathSegment("api").addPathSegment("jobs").addPathSegment(id)
            .addPathSegment("events").build()
        val req = Request.Builder().url(url).header("Accept", "text/event-stream")
        lastEventId?.let { req.header("Last-Event-ID", it.toString()) }
        val request = req.build()
        val call = streamingClient.newCall(request)
        currentCall = call
        try {
            withContext(Dispatchers.IO) { call.execute() }.use { resp ->
                if (!resp.isSuccessful) {
                    // Non-2xx: end the run as failed with the HTTP status.
                    finalize(
                        JobRecord(id, "failed"),
                        UiText.Res(R.string.author_stream_failed, resp.code)
                    )
                    return
                }
                failureStreak = 0
                val source = resp.body.byteStream()
                val parser = SSEParser()
                val buffer = ByteArray(READ_CHUNK)
                while (coroutineContext.isActive && !finished) {
                    // The blocking read ignores coroutine cancellation. Cancelling currentCall is
                    // what unblocks it.
                    val n = withContext(Dispatchers.IO) { source.read(buffer) }
                    if (n == -1) break // EOF — loop treats it like a drop
                    // Copy only the n bytes read, because the buffer is reused and its tail holds
                    // stale data.
                    for (sseEvent in parser.feed(buffer.copyOf(n))) {
                        handle(sseEvent)
                    }
                }
            }
        } finally {
            // Clear only if still ours. startLoop may already have installed a newer call, and
            // clearing that would leave stop unable to cancel it.
            if (currentCall === call) currentCall = null
        }
    }

    private fun handle(event: SSEFrame) {
        when (event.event) {
            "progress" -> {
                val progress = try {
                    // Undecodable frames are skipped and the stream keeps reading.
                    api.json.decodeFromString<ProgressEvent>(event.data)
                } catch (e: Exception) {
                    return
                }
                // Keeps the maximum, so a replayed or out-of-order event never lowers the id sent
                // as Last-Event-ID. The first event seeds it with its own id.
                lastEventId = maxOf(lastEventId ?: progress.id, progress.id)
                // Replayed ids after a reconnect are dropped here, so each id appears in lines at
                // most once.
                if (seenIds.add(progress.id)) lines = lines + progress
            }
            "done" -> {
                // Server is closing normally; authoritative final record rides here.
                val terminal = try {
                    api.json.decodeFromString<JobRecord>(event.data)
                } catch (e: Exception) {
                    return
                }
                finalize(terminal)
            }
            else -> Unit
        }
    }

    private fun finalize(terminal: JobRecord, failure: UiText? = null) {
        // Makes finalize idempotent, which is what keeps onFinished to a single call.
        if (finished) return
        finished = true
        phase = if (terminal.isFailed()) {
            // An explicit failure, such as the HTTP status text, takes precedence over the
            // record's own error text.
            Phase.Failed(failure ?: terminal.errorText)
        } else {
            Phase.Succeeded(terminal)
        }
        loopJob?.cancel(); loopJob = null
        onFinished?.invoke(terminal)
    }

    private companion object {
        const val READ_CHUNK = 8192
    }
}
