// Stand-in for the Azure Speech SDK's translation recognizer (see Speech.kt for what it does).
package com.microsoft.cognitiveservices.speech.translation

import com.microsoft.cognitiveservices.speech.AutoDetectSourceLanguageConfig
import com.microsoft.cognitiveservices.speech.EventHandlerImpl
import com.microsoft.cognitiveservices.speech.PropertyId
import com.microsoft.cognitiveservices.speech.ResultReason
import com.microsoft.cognitiveservices.speech.SessionEventArgs
import com.microsoft.cognitiveservices.speech.SpeechStandIn
import com.microsoft.cognitiveservices.speech.audio.AudioConfig
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future
import kotlin.math.sqrt

/**
 * The region is kept but never used, whereas the real config uses it to pick the service endpoint.
 */
class SpeechTranslationConfig private constructor(var authorizationToken: String, val region: String) : AutoCloseable {
    var speechRecognitionLanguage: String = "en-US"
    val properties = mutableMapOf<PropertyId, String>()
    val targetLanguages = linkedSetOf<String>()

    fun setProperty(id: PropertyId, value: String) { properties[id] = value }
    fun addTargetLanguage(code: String?) { code?.let { targetLanguages += it } }
    override fun close() = Unit

    companion object {
        @JvmStatic fun fromAuthorizationToken(token: String, region: String) = SpeechTranslationConfig(token, region)
    }
}

class TranslationRecognitionResult(
    val text: String?,
    val reason: ResultReason,
    val translations: Map<String, String>,
    internal val detectedLanguage: String?,
)

class TranslationRecognitionEventArgs(sessionId: String, val result: TranslationRecognitionResult) : SessionEventArgs(sessionId)

class TranslationRecognitionCanceledEventArgs(sessionId: String, val errorDetails: String) : SessionEventArgs(sessionId)

/**
 * Reads PCM16 mono from the push stream of its [AudioConfig]. A 100 ms window whose RMS is above
 * [VOICE_RMS] is voiced; voiced windows make an utterance, a "recognizing" result is raised for each
 * full second of it, and [SILENCE_MS] of unvoiced audio after it raises the "recognized" final.
 */
class TranslationRecognizer(
    private val config: SpeechTranslationConfig,
    private val autoDetect: AutoDetectSourceLanguageConfig?,
    private val audio: AudioConfig,
) : AutoCloseable {
    constructor(config: SpeechTranslationConfig, audio: AudioConfig) : this(config, null, audio)

    val recognizing = EventHandlerImpl<TranslationRecognitionEventArgs>()
    val recognized = EventHandlerImpl<TranslationRecognitionEventArgs>()
    val canceled = EventHandlerImpl<TranslationRecognitionCanceledEventArgs>()
    val sessionStopped = EventHandlerImpl<SessionEventArgs>()

    private val sessionId = java.util.UUID.randomUUID().toString()
    private val targets = java.util.concurrent.CopyOnWriteArraySet(config.targetLanguages)
    @Volatile private var running = false
    private var voicedMs = 0L
    private var quietMs = 0L
    private var lastPartialSecond = 0L
    private var line: String? = null

    fun addTargetLanguage(code: String?) { code?.let { targets += it } }
    fun removeTargetLanguage(code: String?) { targets -= code }
    fun setAuthorizationToken(token: String) { config.authorizationToken = token }

    fun startContinuousRecognitionAsync(): Future<Void> {
        if (config.authorizationToken.isEmpty()) {
            canceled.fire(this, TranslationRecognitionCanceledEventArgs(sessionId, "no authorization token"))
        } else {
            running = true
            audio.stream.reader = { chunk -> hear(chunk) }
        }
        return CompletableFuture.completedFuture<Void>(null)
    }

    fun stopContinuousRecognitionAsync(): Future<Void> {
        if (running) {
            running = false
            audio.stream.reader = null
            sessionStopped.fire(this, SessionEventArgs(sessionId))
        }
        return CompletableFuture.completedFuture<Void>(null)
    }

    override fun close() { running = false; audio.stream.reader = null }

    @Synchronized private fun hear(chunk: ByteArray) {
        if (!running) return
        val samples = chunk.size / 2
        if (samples == 0) return
        var sum = 0.0
        for (i in 0 until samples) {
            val s = ((chunk[2 * i + 1].toInt() shl 8) or (chunk[2 * i].toInt() and 0xff)).toShort().toDouble()
            sum += s * s
        }
        // Duration assumes 16 kHz, 16-bit mono whatever format the push stream was made with,
        // while the real SDK reads audio in the stream's declared format; a 3,200-byte chunk is
        // 1,600 samples and counts as 100 ms.
        val ms = samples * 1000L / 16_000L
        if (sqrt(sum / samples) > VOICE_RMS) {
            voicedMs += ms
            quietMs = 0
            val second = voicedMs / 1000
            if (second > lastPartialSecond) {
                lastPartialSecond = second
                recognizing.fire(this, TranslationRecognitionEventArgs(sessionId, result(ResultReason.TranslatingSpeech)))
            }
        } else if (voicedMs > 0) {
            quietMs += ms
            if (quietMs >= SILENCE_MS) {
                recognized.fire(this, TranslationRecognitionEventArgs(sessionId, result(ResultReason.TranslatedSpeech)))
                voicedMs = 0; quietMs = 0; lastPartialSecond = 0; line = null
            }
        }
    }

    private fun result(reason: ResultReason): TranslationRecognitionResult {
        val text = line ?: (SpeechStandIn.nextLine() ?: "speech").also { line = it }
        // When no scripted line is left, the text is "speech" plus the voiced time so far, so a
        // partial at 1 s reads "speech (1.0 s)".
        val shown = if (line == "speech") "speech (%.1f s)".format(voicedMs / 1000.0) else text
        return TranslationRecognitionResult(
            text = shown,
            reason = reason,
            translations = targets.associateWith { "[$it] $shown" },
            detectedLanguage = autoDetect?.languages?.firstOrNull() ?: config.speechRecognitionLanguage,
        )
    }

    private companion object {
        const val VOICE_RMS = 500.0
        const val SILENCE_MS = 500L
    }
}
