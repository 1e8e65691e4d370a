package com.bellavan.cue.core

/** The reading-language set and a language-tag matcher. */
object AccountLanguage {
    /** The fixed set of reading languages. */
    val readingOptions: List<String> = listOf("en", "de", "es", "fr", "ja", "zh", "zh-Hant", "nl", "ar", "ko", "it", "pt")

    /** The base subtag of a BCP-47 language identifier (`en-US` → `en`). A null/blank tag returns null. */
    fun baseTag(tag: String?): String? {
        // " -en" trims to "-en", giving an empty base and so null; "en_US" stays whole because
        // only '-' splits.
        val base = tag?.trim()?.lowercase()?.substringBefore('-') ?: return null
        return base.ifEmpty { null }
    }

    /** The option a saved tag most plausibly matches: an exact hit first, then a case-insensitive one, then by base (en-US→en, pt-BR→pt). */
    fun matchLang(want: String?, options: List<String>): String? {
        val tag = want?.trim() ?: return null
        if (tag.isEmpty()) return null
        options.firstOrNull { it == tag }?.let { return it }
        // Case-insensitive before base, so "zh-hant" gives "zh-Hant" rather than falling back to
        // "zh".
        options.firstOrNull { it.equals(tag, ignoreCase = true) }?.let { return it }
        val base = baseTag(tag) ?: return null
        // List order decides ties: "zh-TW" has base "zh" and gets "zh", never "zh-Hant".
        return options.firstOrNull { baseTag(it) == base }
    }

    /** The reading list plus a saved language the list doesn't cover (compared case-insensitively), appended at the end. */
    fun readingOptions(current: String?): List<String> {
        val tag = current?.trim()?.ifEmpty { null } ?: return readingOptions
        if (readingOptions.any { it.equals(tag, ignoreCase = true) }) return readingOptions
        // The appended tag is trimmed but keeps its own case.
        return readingOptions + tag
    }
}
