/*
 * Pure functions that work out which languages the presenter shows. The audience language is the
 * room language matched onto the deck, else the deck default; the speaker's pane language counts
 * only when it differs from that; the spoken language and caption targets come from caption
 * settings. status() combines these into a Status, which chipSegments turns into chip text and
 * spokenSentences into TalkBack sentences. The remaining functions build the labels for the
 * language sheet rows, as string resources or raw language names.
 */
package com.bellavan.cue.ui.present

import com.bellavan.cue.R
import com.bellavan.cue.core.AccountLanguage
import com.bellavan.cue.core.LanguageNames
import com.bellavan.cue.core.UiText

/**
 * The speaker's language decisions, as pure functions: the audience's
 * language, the speaker's pane language, and what is being spoken.
 */
object PresenterLanguages {

    /** The deck's default language: the manifest default, else the first non-empty deck language. */
    fun deckDefault(deckLanguages: List<String>, manifestDefault: String?): String? =
        manifestDefault?.takeIf { it.isNotEmpty() } ?: deckLanguages.firstOrNull { it.isNotEmpty() }

    /** The audience language: account matched onto the deck, else the deck default. */
    fun audienceLang(roomLang: String?, deckLanguages: List<String>, manifestDefault: String?): String? =
        AccountLanguage.matchLang(roomLang, deckLanguages) ?: deckDefault(deckLanguages, manifestDefault)

    /** The language chip's state: what the audience gets, the speaker's own
     *  language, what is being spoken, and the caption targets. */
    data class Status(
        val audience: String?,
        val mine: String?,
        val spoken: String?,
        val targets: List<String>?,
    )

    /** null when there is nothing worth showing: in rehearsal, or on a
     *  single-language deck without captions. */
    fun status(
        isRehearsal: Boolean,
        deckLanguages: List<String>,
        manifestDefault: String?,
        roomLang: String?,
        paneLang: String?,
        captionsAllowed: Boolean,
        captionsOn: Boolean,
        spoken: String,
        offered: List<String>,
    ): Status? {
        // Rehearsal never shows the chip, whatever the languages.
        if (isRehearsal) return null
        val multi = deckLanguages.size > 1
        // A single-language deck has something to show only when captions are allowed, since its
        // audience language is never in question.
        if (!multi && !captionsAllowed) return null
        // The audience language is computed only for multi-language decks; with one language it
        // stays null.
        val audience = if (multi) audienceLang(roomLang, deckLanguages, manifestDefault) else null
        // The pane language counts only when there is an audience language and the two differ
        // ignoring case; for example, pane "EN" with audience "en" gives null.
        val mine = paneLang?.takeIf { audience != null && !sameLanguage(it, audience) }
        // An empty spoken code means the spoken language is unknown, so it is dropped.
        val spokenKnown = if (captionsAllowed && spoken.isNotEmpty()) spoken else null
        // Targets are the offered languages minus the spoken one, and only while captions are on;
        // for example, offered [en, de] with spoken "EN" gives [de]. An empty list means captions
        // run untranslated, which is distinct from null.
        val targets = if (spokenKnown != null && captionsOn)
            offered.filterNot { sameLanguage(it, spoken) } else null
        // Nothing to show when neither language is known, for example a single-language deck with
        // captions allowed but no spoken language yet.
        if (audience == null && spokenKnown == null) return null
        return Status(audience, mine, spokenKnown, targets)
    }

    /** The segments of the language chip. */
    fun chipSegments(status: Status): List<UiText> {
        val out = mutableListOf<UiText>()
        // With an audience language and a distinct pane language, the chip gets two segments;
        // otherwise it gets a single slides segment. status() sets mine only when there is an
        // audience language.
        status.audience?.let { audience ->
            status.mine?.let {
                out += UiText.Res(R.string.present_lang_chip_audience, LanguageNames.label(audience))
                out += UiText.Res(R.string.present_lang_chip_you, LanguageNames.label(it))
            } ?: run { out += UiText.Res(R.string.present_lang_chip_slides, LanguageNames.label(audience)) }
        }
        status.spoken?.let { spoken ->
            val code = SpokenLanguage.display(spoken)
            out += when (val targets = status.targets) {
                null -> UiText.Res(R.string.present_lang_chip_speaking, code)
                // Matches an empty targets list by equality: captions are on but there is nothing
                // to translate into.
                emptyList<String>() -> UiText.Res(R.string.present_lang_chip_speaking_original, code)
                else -> UiText.Res(
                    R.string.present_lang_chip_speaking_targets,
                    code,
                    compactCodes(targets),
                )
            }
        }
        return out
    }

    /** Spoken TalkBack status for the transcript status area. */
    fun spokenSentences(status: Status): List<UiText> {
        val out = mutableListOf<UiText>()
        status.audience?.let { out += UiText.Res(R.string.present_lang_a11y_audience, LanguageNames.label(it)) }
        status.mine?.let { out += UiText.Res(R.string.present_lang_a11y_mine, LanguageNames.label(it)) }
        status.spoken?.let { spoken ->
            out += UiText.Res(R.string.present_lang_a11y_speaking, SpokenLanguage.display(spoken))
            // A null targets list adds no translation sentence; an empty one says the captions are
            // not translated.
            status.targets?.let { targets ->
                out += if (targets.isEmpty()) UiText.Res(R.string.present_lang_a11y_not_translated)
                else UiText.Res(
                    R.string.present_lang_a11y_translated,
                    targets.joinToString(", ") { LanguageNames.label(it) },
                )
            }
        }
        return out
    }

    /**
     * Upper-cases the codes and joins them; for example, [de, fr] becomes "DE, FR".
     */
    fun compactCodes(codes: List<String>): String =
        codes.joinToString(", ") { it.uppercase() }

    // Labels for the language sheet rows.
    fun deckDefaultLabel(deckLanguages: List<String>, manifestDefault: String?): UiText =
        deckDefault(deckLanguages, manifestDefault)?.let {
            // Uses the named label when a deck default resolves, else the generic deck-default
            // label.
            UiText.Res(R.string.present_lang_deck_default_named, LanguageNames.label(it))
        } ?: UiText.Res(R.string.present_lang_deck_default)

    /**
     * A null or empty resolved language falls back to the unnamed automatic label.
     */
    fun automaticLabel(resolved: String?): UiText =
        resolved?.takeIf { it.isNotEmpty() }?.let {
            UiText.Res(R.string.present_lang_automatic_named, LanguageNames.label(it))
        } ?: UiText.Res(R.string.present_lang_automatic)

    /**
     * Shows the matched room language as raw text; without a match, it shows the deck-default row
     * label instead.
     */
    fun audienceValue(roomLang: String?, deckLanguages: List<String>, manifestDefault: String?): UiText =
        AccountLanguage.matchLang(roomLang, deckLanguages)
            ?.let { UiText.Raw(LanguageNames.label(it)) }
            ?: deckDefaultLabel(deckLanguages, manifestDefault)

    /**
     * An explicit pane pick wins; otherwise the value is automatic, named after the resolved
     * language when one is known.
     */
    fun mineValue(panePick: String?, resolved: String?): UiText =
        panePick?.let { UiText.Raw(LanguageNames.label(it)) } ?: automaticLabel(resolved)

    /**
     * Null when the speaker holds authority, so no lock reason is shown.
     */
    fun audienceLockedReason(holdsAuthority: Boolean): UiText? =
        if (holdsAuthority) null else UiText.Res(R.string.present_lang_audience_locked)

    /**
     * No caption set gives no summary. When nothing is chosen, it reads not translated. Otherwise
     * it lists the offered languages for the spoken one, or says original only when that list is
     * empty.
     */
    fun captionSummary(set: TalkCaptionSet?, spoken: String): UiText? =
        when {
            set == null -> null
            TranslateInto.nothingChosen(set) -> UiText.Res(R.string.present_lang_captions_not_translated)
            else -> TranslateInto.offered(set, spoken)
                .takeIf { it.isNotEmpty() }
                ?.let { UiText.Res(R.string.present_lang_captions_translated, it.joinToString(", ") { code ->
                    LanguageNames.label(code)
                }) }
                ?: UiText.Res(R.string.present_caption_langs_original_only)
        }

    /**
     * Compares codes ignoring case only, so "en" and "en-US" still count as different.
     */
    private fun sameLanguage(a: String, b: String) = a.equals(b, ignoreCase = true)
}
