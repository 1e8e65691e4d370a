/*
 * Streams microphone PCM into a Speech SDK translation recognizer and turns its partial and final
 * results into caption segments, which are handed to listeners on the main thread. start mints a
 * token, reports a "start" session event and connects; it then launches a maintenance loop that
 * sends heartbeats, refreshes the token and reconnects after errors, stops or long silence.
 * Callbacks and coroutines capture the generation and connection counters when they are created,
 * and most of them drop their work once either counter has moved on. This lets stop and teardown
 * invalidate in-flight work just by incrementing the counters. SDK shutdown runs in chained IO
 * jobs, and a new connection waits for the previous shutdown to finish.
 */
package com.bellavan.cue.ui.present

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bellavan.cue.core.CaptionCatalogue
import com.bellavan.cue.core.CaptionLanguage
import com.bellavan.cue.core.CueApi
import com.bellavan.cue.core.CueApiException
import com.bellavan.cue.core.UiText
import com.microsoft.cognitiveservices.speech.AutoDetectSourceLanguageConfig
import com.microsoft.cognitiveservices.speech.AutoDetectSourceLanguageResult
import com.microsoft.cognitiveservices.speech.PhraseListGrammar
import com.microsoft.cognitiveservices.speech.PropertyId
import com.microsoft.cognitiveservices.speech.ResultReason
import com.microsoft.cognitiveservices.speech.audio.AudioConfig
import com.microsoft.cognitiveservices.speech.audio.AudioInputStream
import com.microsoft.cognitiveservices.speech.audio.AudioStreamFormat
import com.microsoft.cognitiveservices.speech.audio.PushAudioInputStream
import com.microsoft.cognitiveservices.speech.translation.SpeechTranslationConfig
import com.microsoft.cognitiveservices.speech.translation.TranslationRecognitionResult
import com.microsoft.cognitiveservices.speech.translation.TranslationRecognizer
import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Caption engine. It streams the operator's mic to Azure Speech live-translation
 * and turns each result into one segment carrying the spoken text, its
 * translations, the final flag and the detected speaker language.
 *
 * A short-lived authorization token is minted via POST /api/speech-token and
 * session events are reported via POST /api/decks/{id}/captions/session.
 */
@OptIn(ExperimentalStdlibApi::class)
class CaptionEngine(context: Context) {

    /**
     * Compose state: becomes true only after a connection succeeds, and is false while a reconnect
     * is in progress or after stop.
     */
    var isRunning by mutableStateOf(false)
        private set
    var isStarting by mutableStateOf(false)
        private set
    /**
     * Copied from the minted token's capture flag on each connect; it decides whether raw audio is
     * also cut into WAV chunks for onAudioChunk.
     */
    var captureEnabled: Boolean = false
        private set
    /**
     * Holds the text of the latest non-final result; a final result or stop clears it.
     */
    var latestPartial by mutableStateOf("")
        private set

    /**
     * Recomputed on every access from the current offered list and reading, so the metering
     * payload reflects the moment it is sent.
     */
    val readLanguages: List<String> get() = CaptionDemand.read(offered, reading)

    var onSegment: ((AzureCaptionSegment) -> Unit)? = null
    var onError: ((UiText) -> Unit)? = null
    var onFailure: ((Exception) -> Unit)? = null
    /**
     * Receives a WAV chunk and the estimated wall-clock millisecond at which its audio began; it
     * is always invoked through the main handler.
     */
    var onAudioChunk: ((ByteArray, Long) -> Unit)? = null
    /** Fired after custom phrases are applied to the live recognizer. */
    var onPhrasesApplied: (() -> Unit)? = null

    /**
     * SupervisorJob keeps one failed child, such as the stop post or the audio loop, from
     * cancelling the other jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * SDK threads and the IO audio loop post through this handler, so the generation, connection
     * and reconnect fields are only read and written on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    private var api: CueApi? = null
    private var deck = ""
    private var room = ""
    private var lang = "en"
    private var phrases: List<String> = emptyList()

    /**
     * Catalogue rows currently registered as translation targets; setOffered diffs against them by
     * streamingCode.
     */
    private var targets: List<CaptionLanguage> = emptyList()
    /**
     * Auto-detection is used only when this list holds at least two languages and the token allows
     * it.
     */
    private var candidates: List<CaptionLanguage> = emptyList()
    /**
     * Never contains the spoken language, because every assignment filters it out.
     */
    private var offered: List<String> = emptyList()
    private var reading: CaptionReading? = null
    /**
     * Replaced on start and when reading goes from null to a value.
     */
    private var demand = CaptionDemand()

    private var recognizer: TranslationRecognizer? = null
    private var config: SpeechTranslationConfig? = null
    private var audioCfg: AudioConfig? = null
    private var grammar: PhraseListGrammar? = null
    private var stream: PushAudioInputStream? = null
    private var audio: AudioRecord? = null
    private var audioJob: Job? = null
    /**
     * Flag shared with the audio loop; setting it false ends that loop at its next read.
     */
    private var activeAudio: AtomicBoolean? = null
    /**
     * The pending SDK start, kept here so that a teardown during connect can wait for it before
     * stopping the recognizer.
     */
    private var sdkStart: Future<Void>? = null
    /**
     * The most recent shutdown job; each new one joins the previous one, and connect joins it
     * before building a recognizer.
     */
    private var sdkStop: Job? = null
    private var maintainJob: Job? = null
    /**
     * The "stop" session post; start joins it so the server receives stop before the next start.
     */
    private var stopMeter: Job? = null

    /**
     * Incremented by each start and stop; any continuation whose captured value differs belongs to
     * an abandoned session.
     */
    private var generation = 0
    /**
     * Incremented by each connect and each teardown, so a teardown alone stales every listener of
     * the connection it closed.
     */
    private var connection = 0
    private var reconnect = false
    /**
     * Updated on connect and on every accepted result; more than 90 s without one triggers a
     * reconnect.
     */
    private var lastActivity = 0L
    private var closing: Closing? = null

    /**
     * Lets final results that arrive after stop still reach listeners. For example, stop at
     * generation 3 and connection 7 records Closing(3, 7, 4) and sets generation to 4. A late
     * final from connection 7 then matches until the next start clears it or another stop records
     * Closing(4, 8, 5).
     */
    private data class Closing(val session: Int, val connection: Int, val stopped: Int)

    // MARK: - Lifecycle

    suspend fun start(
        api: CueApi,
        deck: String,
        room: String,
        lang: String,
        offered: List<String>,
        hints: List<String> = emptyList(),
    ) {
        /**
         * A second call while a session is starting or running is ignored.
         */
        if (isRunning || isStarting) return
        val session = generation + 1
        generation = session
        /**
         * Clears any wind-down window, so late finals from the previous session are dropped.
         */
        closing = null
        this.api = api
        this.deck = deck
        this.room = room
        this.lang = lang
        /**
         * Custom phrases do not carry over between sessions; setPhrases must be called again.
         */
        this.phrases = emptyList()

        this.offered = offered.filter { it != lang }
        reading = null
        demand = CaptionDemand()
        /**
         * The initial plan has no reading yet. Only catalogue languages with a streamingCode count
         * as reachable, and codes without a catalogue row are dropped.
         */
        targets = demand.plan(
            this.offered, CaptionCatalogue.current.filter { it.streamingCode != null }.map { it.code }.toSet(),
            lang, null, System.currentTimeMillis(),
        ).mapNotNull { CaptionCatalogue.row(it) }
        candidates = captionSpeechCandidates(lang, hints, offered, CaptionCatalogue.current)

        isStarting = true
        try {
            // Each suspension below is followed by a generation check, because stop may run while
            // this coroutine is suspended.
            stopMeter?.join()
            if (generation != session) return
            meter("start")
            if (generation != session) return
            connect(session)
            if (generation != session) return
            isStarting = false
            isRunning = true
            // The maintenance loop starts only after the first connection succeeds.
            maintainJob = scope.launch { maintain(session) }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it is never reported as a caption failure.
            throw e
        } catch (e: Exception) {
            // Errors from a superseded session are swallowed, so a later session is not stopped by
            // them.
            if (generation == session) fail(e)
        }
    }

    // MARK: - Session metering

    private suspend fun meter(event: String) {
        // Requires start to have set api; otherwise the !! throws.
        val api = this.api!!
        api.postText(
            "/api/decks/$deck/captions/session",
            buildJsonObject {
                put("presentationId", room)
                put("event", event)
                put("spoken", lang)
                put("read", buildJsonArray { readLanguages.forEach { add(JsonPrimitive(it)) } })
                put("streams", targets.size)
            }.toString(),
            CueApi.Timeouts.Command,
        )
    }

    /**
     * The server response supplies the token, region, capture flag and lid flag used by connect.
     */
    private suspend fun mint(): AzureCaptionToken {
        val api = this.api!!
        val response = api.postText(
            "/api/speech-token",
            buildJsonObject { put("presentationId", room) }.toString(),
            CueApi.Timeouts.Command,
        )
        return api.json.decodeFromString(AzureCaptionToken.serializer(), response)
    }

    // MARK: - Connection

    private suspend fun connect(session: Int) {
        // Minting happens before teardown, so the old connection keeps working while the request
        // is in flight.
        val minted = mint()
        if (generation != session) return
        // teardown bumps connection and queues the old shutdown; joining sdkStop ensures the old
        // recognizer is closed before a new one is created.
        teardown()
        sdkStop?.join()
        if (generation != session) return

        connection += 1
        // Every listener and the audio loop below capture this number along with session.
        val conn = connection
        captureEnabled = minted.capture

        val cfg = SpeechTranslationConfig.fromAuthorizationToken(minted.token, minted.region)
        config = cfg
        cfg.speechRecognitionLanguage = SpokenLanguage.localeTag(lang)
        for ((name, value) in captionSpeechProperties) {
            cfg.setProperty(name, value)
        }
        for (target in targets) {
            cfg.addTargetLanguage(target.streamingCode)
        }

        // 16 kHz, 16-bit mono, matching the AudioRecord settings below; the two must agree or the
        // recognizer receives misread samples.
        val pushStream = AudioInputStream.createPushStream(
            AudioStreamFormat.getWaveFormatPCM(16000, 16, 1),
        )
        stream = pushStream
        val audioConfig = AudioConfig.fromStreamInput(pushStream)
        audioCfg = audioConfig

        // Continuous language identification is enabled only when the token allows it and there
        // are at least two candidates; every candidate's speechLocale must be non-null.
        val rec = if (minted.lid && candidates.size >= 2) {
            cfg.setProperty(PropertyId.SpeechServiceConnection_LanguageIdMode, "Continuous")
            val auto = AutoDetectSourceLanguageConfig.fromLanguages(candidates.map { it.speechLocale!! })
            // The auto-detect config is closed right after the recognizer is built.
            auto.use { TranslationRecognizer(cfg, it, audioConfig) }
        } else {
            TranslationRecognizer(cfg, audioConfig)
        }
        recognizer = rec

        val phrase = PhraseListGrammar.fromRecognizer(rec)
        grammar = phrase
        // Re-applies the stored phrases, so phrase updates survive reconnects within a session.
        setPhrases(phrases)

        // These values are captured so that the listeners keep this connection's language lists
        // even if the fields change later.
        val spoken = lang
        val reachable = CaptionCatalogue.current.filter { it.streamingCode != null }
        val lids = candidates
        // Partial hypotheses are forwarded with final set to false.
        rec.recognizing.addEventListener { _, ev ->
            receiveResult(spoken, reachable, lids, this, session, conn, ev.result, false)
        }
        // Only finals with translated speech are forwarded; other reasons, such as no match, are
        // dropped.
        rec.recognized.addEventListener { _, ev ->
            if (ev.result.reason == ResultReason.TranslatedSpeech) {
                receiveResult(spoken, reachable, lids, this, session, conn, ev.result, true)
            }
        }
        // Cancellation and session stop only set the reconnect flag; the maintenance loop performs
        // the reconnect.
        rec.canceled.addEventListener { _, _ ->
            main.post { if (generation == session && connection == conn) reconnect = true }
        }
        rec.sessionStopped.addEventListener { _, _ ->
            main.post { if (generation == session && connection == conn) reconnect = true }
        }

        val minBuffer = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // A non-positive size means this format is unsupported. The check throws, and the error
        // lands in the catch block of start or maintain.
        check(minBuffer > 0)
        // The buffer is at least twice the minimum or 6400 bytes, which is 200 ms at 32 bytes per
        // ms.
        val source = AudioRecord(
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
            16000,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            maxOf(minBuffer * 2, 6400),
        )
        audio = source
        check(source.state == AudioRecord.STATE_INITIALIZED)

        // Recognition is started before recording, so no audio is pushed before the recognizer is
        // running; the blocking get runs on IO.
        val startPending = rec.startContinuousRecognitionAsync()
        sdkStart = startPending
        withContext(Dispatchers.IO) { startPending.get() }
        // If a teardown ran during the wait, it has already taken the pending start and released
        // the unstarted source, so nothing more is done here.
        if (generation != session || connection != conn) return
        sdkStart = null

        source.startRecording()
        check(source.recordingState == AudioRecord.RECORDSTATE_RECORDING)
        val running = AtomicBoolean(true)
        activeAudio = running
        val capture = captureEnabled
        audioJob = scope.launch(Dispatchers.IO) {
            // 3200 bytes is 100 ms of 16 kHz 16-bit mono audio.
            val buffer = ByteArray(3200)
            val pending = ByteArrayOutputStream()
            var turn = System.currentTimeMillis()
            try {
                while (running.get() && isActive) {
                    val read = source.read(buffer, 0, buffer.size)
                    // A zero or negative read, including after stop from teardown, ends the loop
                    // and requests a reconnect if this connection is still current.
                    if (read <= 0) {
                        main.post { if (generation == session && connection == conn) reconnect = true }
                        break
                    }
                    // The write takes the whole array, so only the bytes just read are copied.
                    pushStream.write(buffer.copyOf(read))
                    if (capture) {
                        pending.write(buffer, 0, read)
                        // Flush about five seconds of 16 kHz mono PCM as one WAV chunk.
                        if (pending.size() >= 160_000) {
                            // The chunk is stamped with the time its first sample was taken, not
                            // the time it is flushed.
                            val at = turn
                            val wav = captionWav(pending.toByteArray())
                            main.post { onAudioChunk?.invoke(wav, at) }
                            // Advances by the chunk's duration at 32 bytes per ms; 160000 bytes
                            // moves the stamp forward by 5000 ms.
                            turn += (pending.size() / 32L)
                            pending.reset()
                        }
                    }
                }
            } finally {
                // Flushes a partial last chunk, so audio that arrives before the loop ends is not
                // lost.
                if (capture && pending.size() > 0) {
                    val at = turn
                    val wav = captionWav(pending.toByteArray())
                    main.post { onAudioChunk?.invoke(wav, at) }
                }
                // Once launched, this job owns closing the stream and releasing the source, which
                // is why teardown skips both when a job exists.
                pushStream.close()
                source.release()
            }
        }
        // A successful connect restarts the silence timer and consumes any pending reconnect
        // request.
        lastActivity = System.currentTimeMillis()
        reconnect = false
    }

    /**
     * Runs on an SDK thread and builds the segment there; only the acceptance check and the state
     * updates are posted to the main thread.
     */
    private fun receiveResult(
        spoken: String,
        reachable: List<CaptionLanguage>,
        lids: List<CaptionLanguage>,
        engine: CaptionEngine,
        session: Int,
        connection: Int,
        result: TranslationRecognitionResult,
        final: Boolean,
    ) {
        val phrase = result.text.orEmpty()
        // The spoken language is always present and maps to the recognized text, even when that
        // text is empty.
        val translations = mutableMapOf(spoken to phrase)
        for (language in reachable.filter { it.code != spoken }) {
            // Translations are looked up by streamingCode but stored under the catalogue code;
            // empty translations are left out.
            result.translations[language.streamingCode]?.takeIf { it.isNotEmpty() }
                ?.let { translations[language.code] = it }
        }
        // Maps the detected locale tag back to a candidate's code, ignoring case; the result is
        // null when no candidate matches.
        val detected = AutoDetectSourceLanguageResult.fromResult(result)
            .language.let { tag -> lids.firstOrNull { it.speechLocale.equals(tag, ignoreCase = true) }?.code }
        val segment = AzureCaptionSegment(
            text = phrase,
            lang = spoken,
            texts = translations,
            final = final,
            detected = detected,
        )
        main.post {
            val current = engine.generation == session && engine.connection == connection
            val winddown = final && engine.closing == Closing(session, connection, engine.generation)
            if (!(current || winddown)) return@post
            // Any accepted result counts as activity for the silence timer, even an empty one.
            engine.lastActivity = System.currentTimeMillis()
            // Empty results neither touch the partial nor reach listeners.
            if (phrase.isNotEmpty()) {
                engine.latestPartial = if (final) "" else phrase
                engine.onSegment?.invoke(segment)
            }
        }
    }

    // MARK: - Mid-session updates

    fun updateReading(value: CaptionReading?) {
        // Demand history restarts when reading first becomes available.
        if (reading == null && value != null) demand = CaptionDemand()
        reading = value
        setOffered(offered)
    }

    /**
     * Targets are diffed by streamingCode. For example, targets [fr, de] and plan [de, es] add es
     * and remove fr. With no live recognizer, only targets changes, and the next connect uses it.
     */
    fun setOffered(values: List<String>) {
        offered = values.filter { it != lang }
        val plan = demand.plan(
            offered, CaptionCatalogue.current.filter { it.streamingCode != null }.map { it.code }.toSet(),
            lang, reading, System.currentTimeMillis(),
        ).mapNotNull { CaptionCatalogue.row(it) }
        val live = recognizer
        try {
            for (language in plan.filter { want -> targets.none { it.streamingCode == want.streamingCode } }) {
                live?.addTargetLanguage(language.streamingCode)
            }
            for (language in targets.filter { had -> plan.none { it.streamingCode == had.streamingCode } }) {
                live?.removeTargetLanguage(language.streamingCode)
            }
            targets = plan
        } catch (_: Exception) {
            // On failure targets keep their old value, and the reconnect rebuilds the recognizer
            // from them.
            reconnect = true
        }
    }

    fun setPhrases(phrases: List<String>) {
        // Keeps non-empty phrases of at most 400 characters and only the first 100 of those.
        this.phrases = phrases.filter { it.isNotEmpty() && it.length <= 400 }.take(100)
        try {
            grammar?.clear()
            this.phrases.forEach { grammar?.addPhrase(it) }
            // Fires only when a recognizer exists; phrases stored earlier are applied by the next
            // connect.
            if (grammar != null) onPhrasesApplied?.invoke()
        } catch (_: Exception) {
            reconnect = true
        }
    }

    // MARK: - Maintenance

    private suspend fun maintain(session: Int) {
        // Ticks once per second: a heartbeat every 20 s and a fresh token every 480 s, which is 8
        // minutes.
        var lastBeat = System.currentTimeMillis()
        var lastToken = lastBeat
        var attempt = 0
        while (generation == session && coroutineContext.isActive) {
            delay(1_000)
            try {
                val now = System.currentTimeMillis()
                if (now - lastBeat >= 20_000) {
                    meter("beat")
                    lastBeat = now
                }
                if (now - lastToken >= 480_000) {
                    val minted = mint()
                    if (generation != session) return
                    recognizer?.setAuthorizationToken(minted.token)
                    lastToken = now
                }
                // When healthy, the failure count resets and no reconnect happens.
                if (!reconnect && now - lastActivity <= 90_000) {
                    attempt = 0
                    continue
                }

                isStarting = true
                isRunning = false
                connect(session)
                if (generation != session) return
                isStarting = false
                isRunning = true
                // The new connection minted its own token, so the token timer restarts.
                lastToken = System.currentTimeMillis()
                attempt = 0
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (generation != session) return
                // These statuses fail the session at once; any other error, including a failed
                // heartbeat, is retried.
                val retryable = !(e is CueApiException && e.status in listOf(401, 402, 403, 404, 410, 429))
                val next = attempt + 1
                if (!retryable || next >= 5) {
                    fail(e)
                    return
                }
                // The backoff is 1000 ms shifted by the attempt number: 2 s, 4 s, 8 s, then 15 s,
                // the cap. The fifth consecutive failure stops the session.
                delay(minOf(15_000L, 1_000L shl next))
                attempt = next
            }
        }
    }

    fun stop() {
        // The values are recorded before the increment, so finals from the connection being closed
        // remain accepted.
        closing = Closing(generation, connection, generation + 1)
        generation += 1
        isRunning = false
        isStarting = false
        latestPartial = ""
        maintainJob?.cancel()
        maintainJob = null
        teardown()

        // Snapshots are taken because a new start may overwrite these fields before the detached
        // post runs.
        val api = api
        val deck = deck
        val room = room
        val spoken = lang
        val streams = targets.size
        // An empty room means no session was ever started, so no stop event is sent.
        if (room.isNotEmpty()) {
            stopMeter = scope.launch {
                try {
                    (api ?: return@launch).postText(
                        "/api/decks/$deck/captions/session",
                        buildJsonObject {
                            put("presentationId", room)
                            put("event", "stop")
                            put("spoken", spoken)
                            put("read", buildJsonArray {})
                            put("streams", streams)
                        }.toString(),
                        CueApi.Timeouts.Command,
                    )
                } catch (_: Exception) {
                    // A failed stop must not wedge the next start.
                }
            }
        }
    }

    private fun teardown() {
        // Bumping connection stales this connection's listeners; only wind-down finals that match
        // closing still get through.
        connection += 1
        activeAudio?.set(false)
        activeAudio = null
        try {
            // Stopping the recorder unblocks a pending read in the audio loop.
            audio?.stop()
        } catch (_: Exception) {
        }
        // With no audio loop running, nothing else will release the recorder and stream.
        if (audioJob == null) {
            audio?.release()
            stream?.close()
        }
        audioJob = null
        audio = null
        stream = null

        // An unfinished start hands all SDK cleanup to the detached stop.
        val live = recognizer
        recognizer = null
        grammar = null
        val pending = sdkStart
        sdkStart = null
        val cfg = config
        config = null
        val audioCfg = audioCfg
        this.audioCfg = null
        val previous = sdkStop
        // Runs after any earlier shutdown job. A failed pending start or stop is ignored so that
        // the SDK objects are still closed.
        sdkStop = scope.launch(Dispatchers.IO) {
            previous?.join()
            try {
                pending?.get()
            } catch (_: Exception) {
            }
            try {
                live?.stopContinuousRecognitionAsync()?.get()
            } catch (_: Exception) {
            }
            live?.close()
            audioCfg?.close()
            cfg?.close()
        }
    }

    private fun fail(error: Exception) {
        // The message is computed before stop; stop then bumps generation, so later continuations
        // of this session drop out. onFailure runs before onError.
        val message = message(error)
        stop()
        onFailure?.invoke(error)
        onError?.invoke(message)
    }

    /**
     * Logs the raw failure under the cueCaptions tag and maps it to the message
     * shown to the user.
     */
    private fun message(error: Exception): UiText {
        // Status, code and server message are logged as null for errors that are not API errors.
        val api = error as? CueApiException
        Log.w(
            "cueCaptions",
            "captions failed status=${api?.status} code=${api?.code} error=${api?.serverMessage}",
            error,
        )
        return captionErrorMessage(error)
    }

    companion object {
        /**
         * Speech locales of the catalogue languages that can be spoken.
         */
        @Suppress("UNUSED_PARAMETER")
        suspend fun supportedLocales(context: Context, timeoutMs: Long = 2000): Set<String> =
            CaptionCatalogue.current
                .filter { it.canSpeak }
                .mapNotNull { it.speechLocale }
                .toSet()
    }
}
