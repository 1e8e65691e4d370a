package com.bellavan.cue.ui.present

import com.bellavan.cue.R
import com.bellavan.cue.core.CaptionCatalogue
import com.bellavan.cue.core.CaptionCatalogueLogic
import com.bellavan.cue.core.CaptionLanguage
import com.bellavan.cue.core.CueApiException
import com.bellavan.cue.core.UiText
import com.microsoft.cognitiveservices.speech.PropertyId

/** Speech-recognisable caption languages: picked first, then hints, offered
 *  and built-in codes, de-duplicated by code and by speech locale. */
fun captionSpeechCandidates(
    picked: String,
    hints: List<String>,
    offered: List<String>,
    rows: List<CaptionLanguage>,
): List<CaptionLanguage> {
    // Order sets priority: distinctBy keeps the first row per code or locale, so earlier sources
    // win.
    val ordered = listOf(picked) + hints + offered + CaptionCatalogueLogic.BUILTIN_CODES
    return ordered
        .mapNotNull { CaptionCatalogue.row(it, rows) }
        .filter { it.speechLocale != null }
        .distinctBy { it.code }
        .distinctBy { it.speechLocale!!.lowercase() }
        .take(10)
        // Empty unless the picked language is the first candidate.
        .let { if (it.firstOrNull()?.code == picked) it else emptyList() }
}

/** Maps a caption failure to the message shown to the user. */
fun captionErrorMessage(error: Exception): UiText {
    val api = error as? CueApiException
    return UiText.Res(
        when {
            error is SecurityException -> R.string.present_captions_mic_denied
            // Branch order matters: needs_pro with 429 must precede the plain needs_pro and 429
            // checks, which would otherwise catch it.
            api?.code == "needs_pro" && api.status == 429 -> R.string.present_captions_used_up_today
            api?.code == "needs_pro" -> R.string.present_captions_not_entitled
            api?.status == 402 -> R.string.present_captions_hours_used_up
            api?.status == 429 -> R.string.present_captions_throttled
            api?.status == 401 -> R.string.present_captions_sign_in
            api?.status == 403 -> R.string.present_captions_not_entitled
            api?.status == 404 || api?.status == 410 -> R.string.present_captions_presentation_ended
            else -> R.string.present_captions_failed
        },
    )
}

/** Speech config properties for captions: stable partial translations and
 *  semantic segmentation. */
val captionSpeechProperties = listOf(
    PropertyId.SpeechServiceResponse_TranslationRequestStablePartialResult to "true",
    PropertyId.Speech_SegmentationStrategy to "Semantic",
)

/** Raw 16-kHz mono pcm16 -> 44-byte RIFF header + data. */
fun captionWav(pcm: ByteArray): ByteArray {
    // One second of audio is 32000 bytes, giving a 32044-byte array with RIFF size 32036.
    val b = java.nio.ByteBuffer.allocate(44 + pcm.size).order(java.nio.ByteOrder.LITTLE_ENDIAN)
    b.put("RIFF".toByteArray()); b.putInt(36 + pcm.size); b.put("WAVEfmt ".toByteArray())
    b.putInt(16); b.putShort(1); b.putShort(1); b.putInt(16000)
    // Byte rate 32000 = 16000 samples × 2 bytes; block align 2 for one 16-bit channel.
    b.putInt(16000 * 2); b.putShort(2); b.putShort(16); b.put("data".toByteArray())
    b.putInt(pcm.size); b.put(pcm)
    return b.array()
}
