package com.bellavan.cue.core

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlin.io.use
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Long-lived SSE client for `GET /api/library/events`: reconnects with exponential backoff on any
 * transport error or close, and surfaces each decoded [LibraryEvent] to a single listener.
 *
 * Reads hop off to the IO dispatcher; the reconnect backoff is in [LibraryEventsPolicy].
 */
class LibraryEventsClient(
    client: OkHttpClient,
    private val appOrigin: HttpUrl,
    // Dispatcher the loop runs on and events are delivered on; defaults to Main.immediate.
    mainDispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
) {
    /** Fired (on the main dispatcher) for every decoded `library` frame. */
    var onEvent: ((LibraryEvent) -> Unit)? = null

    private val _isConnected = MutableStateFlow(false)
    /** True while [runLoop] holds a live stream. */
    val isConnected: StateFlow<Boolean> = _isConnected.asStateFlow()

    // A dedicated client with no read timeout so the held-open stream isn't killed while idle;
    // stop() cancels the call instead.
    private val streamingClient = client.newBuilder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    private val scope = CoroutineScope(SupervisorJob() + mainDispatcher)
    private var loopJob: Job? = null
    private var failureStreak = 0

    /**
     * Written by the loop and read by stop(), which may run on another thread.
     */
    @Volatile
    private var currentCall: Call? = null

    /**
     * Begin the stream. No-op while a loop is already active; otherwise resets [failureStreak] to 0
     * and launches a fresh loop.
     */
    fun start() {
        // Repeated start() calls keep the running loop and its streak.
        if (loopJob?.isActive == true) return
        failureStreak = 0
        loopJob = scope.launch { runLoop() }
    }

    /**
     * Stop the stream: cancels the loop and any in-flight call, and marks the stream disconnected.
     */
    fun stop() {
        loopJob?.cancel() // kills any running loop; a fresh start() builds a new loopJob
        loopJob = null
        currentCall?.cancel() // unblock a parked read immediately (scope cancel alone waits on read)
        _isConnected.value = false // the old socket is dead; re-start flips this on the next `open`
    }

    private suspend fun runLoop() {
        while (coroutineContext.isActive) {
            try {
                openStream()
                // openStream returns cleanly when the server ends the response or we're stopped. A
                // clean close still counts toward the streak, so we pause + reconnect (below) rather
                // than spin. Real errors are handled in the catch.
            } catch (e: CancellationException) {
                // Rethrown so cancellation ends the loop instead of being counted as a failure and
                // retried.
                throw e // stop() cancelled us — propagate, don't swallow
            } catch (e: Exception) {
                // CueApiException / IOException / socket error → reconnect after backoff. The SSE
                // frames emitted so far have already been delivered.
            }
            // Every exit counts, clean close included. A stream that connected reset the streak to
            // 0, so the first retry waits backoffMs(1) = 2000 ms.
            failureStreak += 1
            _isConnected.value = false
            // Checked before delay so a stop() during openStream ends the loop without another
            // reconnect.
            if (!coroutineContext.isActive) return // stopped — don't reconnect
            delay(backoffMs(failureStreak))
        }
    }

    /** Opens one streaming GET and feeds bytes into [SSEParser] until the response ends or cancels. */
    private suspend fun openStream() {
        val url = appOrigin.newBuilder()
            .addPathSegment("api")
            .addPathSegment("library")
            .addPathSegment("events")
            .build()
        val request = Request.Builder().url(url).header("Accept", "text/event-stream").build()
        val call = streamingClient.newCall(request)
        currentCall = call
        try {
            // execute() blocks until headers arrive, so it runs on IO and resumes on the loop's
            // dispatcher.
            val response = withContext(Dispatchers.IO) { call.execute() }
            response.use { resp ->
                if (!resp.isSuccessful) {
                    // Non-2xx = transport error → caught by runLoop, backoff, retry.
                    throw CueApiException(resp.code, null)
                }
                // A successful connect resets the failure streak and marks the stream connected.
                failureStreak = 0
                _isConnected.value = true
                val source = resp.body.byteStream()
                val parser = SSEParser()
                val buf = ByteArray(READ_CHUNK)
                while (coroutineContext.isActive) {
                    // Blocks until bytes arrive; stop() cancelling the call makes this throw
                    // rather than wait forever.
                    val read = withContext(Dispatchers.IO) { source.read(buf) }
                    if (read == -1) break // server closed the stream cleanly → caller reconnects
                    // Copy only the bytes actually read; buf is reused by the next read, so the
                    // parser never sees a stale tail from an earlier chunk.
                    for (frame in parser.feed(buf.copyOf(read))) {
                        // A listener that throws ends this stream; runLoop catches it like a
                        // transport error and reconnects after backoff.
                        libraryEventFrom(frame)?.let { event -> onEvent?.invoke(event) }
                    }
                }
            }
        } finally {
            // Identity check: after stop() and start(), a newer loop may already have stored its
            // own call here, and that one must stay cancellable.
            if (currentCall === call) currentCall = null
        }
    }

    private fun backoffMs(failureStreak: Int): Long =
        LibraryEventsPolicy.backoffMs(failureStreak)

    private companion object {
        const val READ_CHUNK = 4096
    }
}
