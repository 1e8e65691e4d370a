package com.bellavan.cue.ui.present

import com.bellavan.cue.core.CaptionCatalogue
import com.bellavan.cue.core.CaptionLanguage
import com.bellavan.cue.core.LanguageNames

/**
 * The SPOKEN language a viewer session narrates in. All resolution here is over
 * [CaptionCatalogue.current] unless a catalogue is passed in.
 *
 * Precedence ([spokenDefault]): the viewer's own account spoken language over the deck's
 * default over the device language over English.
 */
object SpokenLanguage {

    /** Speakable languages per the loaded catalogue as plain codes, in catalogue order. */
    val all: List<String> get() = speakable(CaptionCatalogue.current)

    /** [all] over an arbitrary catalogue. */
    fun speakable(rows: List<CaptionLanguage>): List<String> = rows.filter { it.canSpeak }.map { it.code }

    /** Full-tag built-in speech locale for a language code, or null when there is none. */
    private fun builtinLocale(lang: String): String? = when (lang) {
        "en" -> "en-US"
        "zh" -> "zh-CN"
        "es" -> "es-ES"
        "fr" -> "fr-FR"
        "de" -> "de-DE"
        "ko" -> "ko-KR"
        "ja" -> "ja-JP"
        else -> null
    }

    /** `lang`'s best speech locale per the catalogue row → built-in fallback → `en-US`. */
    fun localeTag(lang: String, rows: List<CaptionLanguage> = CaptionCatalogue.current): String =
        CaptionCatalogue.row(lang, rows)?.speechLocale ?: builtinLocale(lang) ?: "en-US"

    /** Picker label for a code: the catalogue endonym, else the built-in native name, else the
     *  upper-cased code. */
    fun display(lang: String, rows: List<CaptionLanguage> = CaptionCatalogue.current): String =
        CaptionCatalogue.row(lang, rows)?.endonym
            ?: LanguageNames.builtinNative[lang]
            ?: lang.uppercase()

    /**
     * The viewer-session spoken-language default: the first source that is in [speakable]
     * wins, English last.
     */
    fun spokenDefault(
        accountSpokenLang: String? = null,
        deckDefaultLang: String? = null,
        deviceLanguage: String? = null,
        speakable: List<String> = all,
    ): String =
        listOf(accountSpokenLang, deckDefaultLang, deviceLanguage)
            .firstOrNull { it != null && it in speakable }
            ?: "en"

    /**
     * Is [speechLocale] among the tags the recognizer says it can hear ([supported])? Fails
     * open to true when [supported] is `null`. A supported tag matches when it equals the
     * locale or shares its language subtag.
     */
    fun recognizerSupports(speechLocale: String?, supported: Set<String>?): Boolean {
        // A null set means the recognizer's list is unknown, so every locale is allowed.
        if (supported == null) return true
        // Once a set is given, a null locale is never supported, even when the set is empty.
        val tag = speechLocale?.let { normalizeTag(it) } ?: return false
        // "zh_CN" normalizes to "zh-cn", so its language subtag is "zh".
        val lang = tag.substringBefore('-')
        return supported.any { row ->
            val s = normalizeTag(row)
            // Matching on language alone is loose. "en-US" is accepted when only "en-GB" is
            // listed.
            s == tag || s.substringBefore('-') == lang
        }
    }

    /**
     * The picker options: speakable codes the recognizer supports, falling back to all speakable
     * codes when none pass. [current] is prepended when it is not already among them.
     */
    fun options(
        rows: List<CaptionLanguage> = CaptionCatalogue.current,
        supported: Set<String>?,
        current: String? = null,
    ): List<String> {
        // Rows with canSpeak false never appear, not even in the fallback.
        val speakable = rows.filter { it.canSpeak }
        val recognition = speakable.filter { recognizerSupports(it.speechLocale, supported) }
        // If the recognizer accepts none of the speakable rows, for example because the set is
        // empty, all speakable codes are offered so the picker is never left empty.
        val gated = (recognition.ifEmpty { speakable }).map { it.code }
        // The current choice stays visible at the front even when it failed the filters. Current
        // "ko" with gated ["en", "fr"] gives ["ko", "en", "fr"].
        return if (current != null && current !in gated) listOf(current) + gated else gated
    }

    /** Canonicalized tag for the comparison: trimmed, hyphen, lowercased ("zh_CN" ≡ "zh-CN"). */
    private fun normalizeTag(tag: String): String = tag.trim().replace('_', '-').lowercase()
}
