package com.bellavan.cue.ui.present

/// The detected spoken language, held until two windows agree so one misread window can't
/// produce a suggestion on its own.
data class CaptionLanguageDetection(
    val candidate: CaptionLang? = null,
    val count: Int = 0,
    val dismissed: Set<CaptionLang> = emptySet(),
    val suggest: CaptionLang? = null,      // the language to suggest, or null for none
) {
    /// Fold in one window's reading. A detected language that differs from the spoken one and
    /// wasn't dismissed takes two agreeing windows to suggest; a null, spoken or dismissed reading
    /// clears the streak and the suggestion.
    fun final(detected: CaptionLang?, spoken: CaptionLang): CaptionLanguageDetection {
        // A dismissed language breaks the streak just like a null or spoken one.
        if (detected == null || detected == spoken || detected in dismissed) {
            return copy(candidate = null, count = 0, suggest = null)
        }
        // A different language restarts the count at 1. An earlier suggestion stays until this one
        // also gets two agreeing windows. Example: fr, fr suggests fr; then de keeps fr.
        val count = if (candidate == detected) count + 1 else 1
        return copy(candidate = detected, count = count, suggest = if (count >= 2) detected else suggest)
    }

    /// Dismisses the current suggestion for good and clears the streak.
    fun dismiss(): CaptionLanguageDetection =
        copy(dismissed = dismissed + listOfNotNull(suggest), suggest = null, candidate = null, count = 0)
}
