package com.bellavan.cue.ui.live

/**
 * The render form of a caption; the unit the caption reducer works on.
 *
 * [texts] is the multi-language axis, `lang_code → text`. `null` means the
 * segment carries no matrix and [CaptionWindow.text] falls back to the plain
 * [text].
 *
 * [slide] is the slide this segment was spoken on, when known.
 */
data class CaptionSegment(
    val ts: Double,
    val lang: String? = null,
    val text: String,
    val texts: Map<String, String>? = null,
    val slide: Int? = null,
) {
    /**
     * Normalising an empty lang to null makes the text fallback skip the own-language lookup
     * instead of searching texts under an empty key.
     */
    companion object {
        /**
         * Builds a segment, treating an empty [lang] as no language.
         */
        fun of(ts: Double, lang: String?, text: String, texts: Map<String, String>?, slide: Int? = null): CaptionSegment = CaptionSegment(
            ts = ts,
            lang = lang?.takeIf { it.isNotEmpty() },
            text = text,
            texts = texts,
            slide = slide,
        )
    }
}
