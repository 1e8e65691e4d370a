package com.bellavan.cue.core

import java.util.Locale

/**
 * Builtin (catalogue-free) language endonyms for the display-language
 * picker — a fixed 7-code table, resolved by base code. When a live
 * catalogue is present it is applied over this via [native].
 */
object LanguageNames {
    val builtinNative: Map<String, String> = mapOf(
        "en" to "English",
        "de" to "Deutsch",
        "es" to "Español",
        "fr" to "Français",
        "ja" to "日本語",
        "zh" to "中文",
        "ko" to "한국어",
    )

    /**
     * Endonym lookup — the current catalogue applied over the builtin seed.
     * While the current catalogue is the builtin one, the seed is returned
     * as is. Otherwise catalogue entries win where both name a code, and
     * new codes are added.
     */
    val native: Map<String, String>
        get() {
            val langs = CaptionCatalogue.current
            // Compared by identity, so only the builtin instance itself skips the merged copy.
            if (langs === CaptionCatalogueLogic.BUILTIN) return builtinNative
            val out = builtinNative.toMutableMap()
            // Catalogue rows override seed names for the same code; codes only in the catalogue
            // are added.
            for (lang in langs) out[lang.code] = lang.endonym
            return out
        }

    /**
     * Base (primary-subtag) code for the natives table. The tag is
     * lowercased and everything from the first `-` on is dropped
     * (`pt-BR` → `pt`), so a regional tag still resolves to its base
     * language's native name.
     */
    fun baseCode(tag: String): String = tag.lowercase().substringBefore('-')

    /**
     * System-derived endonym for a code: the runtime's name of the language
     * in that language, first letter uppercased. `null` — never a thrown
     * exception, never an empty string — when the code is empty, the lookup
     * fails, or the runtime's "name" is empty or just the raw code.
     */
    fun systemEndonym(code: String): String? {
        if (code.isEmpty()) return null
        // Some runtimes return the code itself when they have no name for a language, so that
        // result is treated as unknown below.
        val derived = try {
            val locale = Locale.forLanguageTag(code)
            locale.getDisplayLanguage(locale)
        } catch (_: Exception) {
            return null
        }.takeIf { it.isNotEmpty() && !it.equals(code, ignoreCase = true) }
            ?: return null
        // Locale.ROOT keeps the capital letter from depending on the device's default locale.
        return derived.replaceFirstChar { it.uppercase(Locale.ROOT) }
    }

    /**
     * System endonym for the full tag, including its region — e.g.
     * `fr-CA` → "Français (Canada)" vs bare `fr` → "Français". Same rules
     * as [systemEndonym]; `null` when the tag is empty, the lookup fails,
     * or the runtime's "name" is empty or just the raw tag.
     */
    fun systemQualifiedEndonym(tag: String): String? {
        if (tag.isEmpty()) return null
        val derived = try {
            val locale = Locale.forLanguageTag(tag)
            locale.getDisplayName(locale)
        } catch (_: Exception) {
            return null
        }.takeIf { it.isNotEmpty() && !it.equals(tag, ignoreCase = true) }
            ?: return null
        return derived.replaceFirstChar { it.uppercase(Locale.ROOT) }
    }

    /**
     * Display label for a code. Plain codes resolve through [native], then
     * [endonym]; an unknown code falls back to the raw tag. Dialect codes
     * (e.g. `de-AT`) first try a matching live catalogue row, then the
     * [qualifiedEndonym] when it is finer than the base endonym, and
     * otherwise carry their region suffix in parentheses.
     */
    fun label(
        tag: String,
        qualifiedEndonym: (String) -> String? = ::systemQualifiedEndonym,
        endonym: (String) -> String? = ::systemEndonym,
    ): String {
        // A full tag matching a row of the live (non-builtin) catalogue
        // takes that row's endonym.
        if ('-' in tag) {
            // The builtin catalogue has no regional rows to match, so only a live catalogue is
            // searched.
            val live = CaptionCatalogue.current
                .takeIf { it !== CaptionCatalogueLogic.BUILTIN }
            live?.let { CaptionCatalogue.row(tag, it) }?.let { return it.endonym }
        }

        val baseTag = baseCode(tag)
        // Builtin or catalogue names win over the runtime's; "pt-BR" asks endonym("pt") only when
        // "pt" is absent from both.
        val base = native[baseTag] ?: endonym(baseTag)
        if (base == null) return tag
        // Everything after the first '-' is kept as typed, so "zh-Hant-TW" gives "Hant-TW".
        val region = tag.substringAfter('-', "")
        if (region.isEmpty()) return base
        // A qualified name equal to the raw tag or to the base endonym is
        // treated as the runtime not knowing the region.
        val qualified = qualifiedEndonym(tag)
        if (!qualified.isNullOrEmpty() &&
            !qualified.equals(tag, ignoreCase = true) &&
            qualified != base
        ) return qualified
        // For example, "de-AT" without a finer qualified name gives "Deutsch (AT)".
        return "$base ($region)"
    }
}
