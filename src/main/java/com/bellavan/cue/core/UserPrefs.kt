/*
 * Holds the account's reading and spoken language choices, treats blank strings as unset, and
 * works out which ones apply.
 */
package com.bellavan.cue.core

import kotlinx.serialization.Serializable

/** Account language prefs. */
@Serializable
data class UserPrefs(
    val readingLang: String? = null,
    val spokenLang: String? = null,
) {
    val effectiveReading: String? get() = readingLang?.takeIf { it.isNotBlank() }

    fun effectiveSpoken(captionLangs: List<String>): String? {
        spokenLang?.takeIf { it.isNotBlank() }?.let { return it }
        // Without a spoken language, this uses the reading language's base tag, but only when
        // captionLangs contains it; otherwise it returns null.
        val base = AccountLanguage.baseTag(effectiveReading) ?: return null
        return if (base in captionLangs) base else null
    }

    val isEmpty: Boolean get() = effectiveReading == null && spokenLang.isNullOrBlank()

    companion object {
        val none = UserPrefs()
    }
}
