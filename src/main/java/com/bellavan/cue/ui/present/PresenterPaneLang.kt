package com.bellavan.cue.ui.present

import com.bellavan.cue.core.AccountLanguage

/**
 * The speaker's OWN reading language, distinct from the audience's.
 */
object PresenterPaneLang {

    /** Resolve the pane language: the pane pick wins, else the effective
     *  reading language, else the room language, each matched onto the deck's
     *  languages; else the deck default. null only when nothing is known. */
    fun resolve(
        panePick: String?,
        roomLang: String?,
        effectiveReading: String?,
        deckLanguages: List<String>,
        deckDefault: String?,
    ): String? {
        // Picks are tried in priority order. The return inside forEach exits resolve at the first
        // one that matches a deck language.
        listOf(panePick, effectiveReading, roomLang).forEach { raw ->
            AccountLanguage.matchLang(raw, deckLanguages)?.let { return it }
        }
        // An empty default is treated as unknown.
        return deckDefault?.takeIf { it.isNotEmpty() }
    }

    /** The note text in the view language, else the deck default, else the
     *  first language (sorted) that has a non-empty note. */
    fun note(values: Map<String, String>, viewLang: String?, deckDefault: String?): String? {
        val byLang = values.filterValues { it.isNotEmpty() }
        // Keys are sorted so the last fallback is the same whatever the map order. {"fr", "de"}
        // falls back to "de".
        val code = AccountLanguage.matchLang(viewLang, byLang.keys.sorted())
            ?: AccountLanguage.matchLang(deckDefault, byLang.keys.sorted())
            ?: byLang.keys.sorted().firstOrNull()
            ?: return null
        return values[code]
    }
}
