package com.bellavan.cue.core

import kotlinx.serialization.Serializable

/**
 * A flat string, or a tag-to-string map. On the wire it is either a bare JSON string or an object
 * keyed by language tag ({"it":"Ciao","pt-BR":"Olá"}); [LocalizedStringSerializer] collapses both
 * into the in-memory map.
 */
@Serializable(with = LocalizedStringSerializer::class)
public data class LocalizedString(public val values: Map<String, String>) {
    /**
     * The best string for a [lang] request: the [lang] entry if present and non-empty, else the
     * [defaultLang] entry if present and non-empty, else the entry of the lexicographically-lowest
     * tag, else null when the map is empty.
     */
    public fun text(lang: String? = null, defaultLang: String? = null): String? =
        lang?.let { values[it]?.takeIf { s -> s.isNotEmpty() } }
            ?: defaultLang?.let { values[it]?.takeIf { s -> s.isNotEmpty() } }
            // sorted by tag so the pick is deterministic, not arbitrary HashMap iteration order
            ?: values.toSortedMap().values.firstOrNull()

    /** True only when there is no non-empty text in any locale. */
    public val isEmpty: Boolean
        get() = values.values.all { it.isEmpty() }
}
