// Stand-in for the Azure Speech SDK (com.microsoft.cognitiveservices.speech), which needs native
// libraries and the cloud service and cannot run under Robolectric. Only the classes and members
// CaptionEngine calls are here. The recognizer works in a plain, stated way on the PCM16 audio pushed
// to it (see TranslationRecognizer in SpeechTranslation.kt): a run of audio louder than a fixed level
// is an utterance, partial results come each second of it, and half a second of quiet after it gives
// the final result. The utterance text is the next line of SpeechStandIn.script (else a description
// of the audio), and each target language's translation is that text marked "[code] ".
package com.microsoft.cognitiveservices.speech

import com.microsoft.cognitiveservices.speech.translation.TranslationRecognitionResult

enum class PropertyId {
    SpeechServiceResponse_TranslationRequestStablePartialResult,
    Speech_SegmentationStrategy,
    SpeechServiceConnection_LanguageIdMode,
}

enum class ResultReason { TranslatingSpeech, TranslatedSpeech, NoMatch, Canceled }

/** The lines the stand-in "hears", one per utterance, in order; set by whoever drives the app. */
object SpeechStandIn {
    val script: ArrayDeque<String> = ArrayDeque(
        System.getProperty("cue.speech.script")?.split('|')?.filter { it.isNotBlank() }.orEmpty(),
    )

    @Synchronized fun nextLine(): String? = script.removeFirstOrNull()
}

fun interface EventHandler<T> {
    fun onEvent(sender: Any?, e: T)
}

class EventHandlerImpl<T> {
    private val handlers = java.util.concurrent.CopyOnWriteArrayList<EventHandler<T>>()
    fun addEventListener(handler: EventHandler<T>) { handlers += handler }
    internal fun fire(sender: Any?, e: T) = handlers.forEach { it.onEvent(sender, e) }
}

open class SessionEventArgs(val sessionId: String)

/** The candidate languages for language detection. */
class AutoDetectSourceLanguageConfig private constructor(val languages: List<String>) : AutoCloseable {
    override fun close() = Unit

    companion object {
        @JvmStatic fun fromLanguages(languages: List<String>) = AutoDetectSourceLanguageConfig(languages)
    }
}

/** The detected language of a result: the stand-in reports the first candidate (or the recognition language). */
class AutoDetectSourceLanguageResult private constructor(val language: String?) {
    companion object {
        @JvmStatic fun fromResult(result: TranslationRecognitionResult) = AutoDetectSourceLanguageResult(result.detectedLanguage)
    }
}

/** Phrase hints; the stand-in keeps them (they don't change what it hears). */
class PhraseListGrammar private constructor() {
    val phrases = mutableListOf<String>()
    fun addPhrase(phrase: String) { phrases += phrase }
    fun clear() = phrases.clear()

    companion object {
        @JvmStatic fun fromRecognizer(recognizer: Any): PhraseListGrammar = PhraseListGrammar()
    }
}
