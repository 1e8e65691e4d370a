package com.bellavan.cue.ui.present

import com.bellavan.cue.R
import com.bellavan.cue.core.CaptionLanguage
import com.bellavan.cue.core.UiText

/**
 * The caption-language rules behind the translate-into picker. A saved `langs` list may include the spoken
 * language, so the offered targets leave it out while the picker's selection keeps it.
 */
object TranslateInto {
    // The offered targets: the saved languages minus the spoken language. Empty when nothing is chosen.
    fun offered(set: TalkCaptionSet?, spoken: String): List<String> =
        if (set != null && set.saved) set.langs.filterNot { it == spoken }.distinct() else emptyList()

    // Whether translations have not yet been chosen for this talk.
    fun nothingChosen(set: TalkCaptionSet?): Boolean = set == null || !set.saved

    // The seeded selection the picker opens on: the saved languages, or just the spoken language.
    fun selection(set: TalkCaptionSet?, spoken: String): List<String> =
        if (set != null && set.saved) set.langs.distinct() else listOf(spoken)

    /**
     * The next `langs` list after ticking/unticking [code] over the current [selection],
     * or `null` when unticking empties the selection of a talk that has nothing chosen yet.
     */
    fun toggled(set: TalkCaptionSet?, spoken: String, code: String): List<String>? {
        // With nothing saved, the selection is seeded with the spoken language. So ticking "fr"
        // with spoken "en" gives ["en", "fr"].
        val current = selection(set, spoken)
        // A ticked code is appended at the end. Unticking drops every copy of the code.
        val next = if (code in current) current.filterNot { it == code } else current + code
        // Null only for a talk with nothing chosen. A saved talk can be emptied to [], which is
        // still a result.
        return if (next.isEmpty() && nothingChosen(set)) null else next
    }

    /**
     * The languages to keep when the spoken language changes: the saved list, or nothing when none is saved.
     */
    fun forSpokenChange(set: TalkCaptionSet?): List<String> =
        if (set != null && set.saved) set.langs.distinct() else emptyList()

    /**
     * The picker rows: the spoken language first, then every offerable language other than it, then any
     * selected code not already listed (so a selected code missing from [rows] still renders).
     */
    fun pickerRows(rows: List<CaptionLanguage>, set: TalkCaptionSet?, spoken: String): List<String> {
        // The spoken language is always first, even when it cannot be offered, and is never listed
        // twice.
        val withSpoken = listOf(spoken) + rows.filter { it.canOffer && it.code != spoken }.map { it.code }
        // Selected codes missing from the rows are appended in selection order, e.g. a saved "xx"
        // absent from [rows].
        return withSpoken + selection(set, spoken).filterNot { it in withSpoken }
    }

    /** The count summary at the foot of the sheet. When the set has a `cap`, the count is shown "of" it. */
    fun summary(set: TalkCaptionSet?, spoken: String): UiText = when {
        // Checked first, so the branches below only run with a non-null, saved set.
        nothingChosen(set) -> UiText.Res(R.string.present_caption_langs_not_chosen)
        else -> {
            // The spoken language is excluded: langs ["en", "fr", "de"] with spoken "en" gives 2.
            val count = offered(set, spoken).size
            val cap = set?.cap
            when {
                // Chosen, but nothing beyond the spoken language.
                count == 0 -> UiText.Res(R.string.present_caption_langs_original_only)
                cap != null -> UiText.Res(R.string.present_caption_langs_of_cap, count, cap)
                else -> UiText.Plural(R.plurals.present_caption_langs_count, count, count)
            }
        }
    }

    /**
     * The save error line. A 409 with a known cap says how many languages are allowed; anything else is generic.
     */
    fun errorMessage(status: Int, cap: Int?): UiText = when {
        // The cap is both the plural quantity and the shown number.
        status == 409 && cap != null -> UiText.Plural(R.plurals.present_caption_langs_too_many, cap, cap)
        else -> UiText.Res(R.string.present_caption_langs_not_saved)
    }
}
