package com.bellavan.cue.ui.present

import com.bellavan.cue.core.AccountLanguage

/**
 * The one-shot room-language seed: when the talk carries no room language yet, the presenter's
 * spoken or reading language becomes the room language.
 *
 * Returns a language only while all of: (1) a room state has been seen; (2) the caller holds
 * authority; (3) this talk hasn't seeded yet; (4) no room language exists yet; and (5) the
 * presenter's spoken, then reading, language matches a deck language via
 * [AccountLanguage.matchLang]. Otherwise null.
 */
object RoomLangSeed {
    fun seed(
        /** A room state has landed: the only time [roomLang] is authoritative. */
        sawRoomState: Boolean,
        /** The talk's room language. */
        roomLang: String?,
        /** Whether this seat may set the room language. */
        holdsAuthority: Boolean,
        /** Once-per-talk latch. */
        alreadySeeded: Boolean,
        /** The caller's spoken language. */
        effectiveSpoken: String?,
        /** The caller's reading language. */
        effectiveReading: String?,
        /** The deck's language ids. */
        deckLanguages: List<String>,
    ): String? {
        // Seed only once a room state has arrived, when not yet seeded and held with authority.
        if (!sawRoomState || alreadySeeded || !holdsAuthority) return null
        // Any non-null room language blocks seeding, whatever its value, so an existing choice is
        // never overwritten.
        if (roomLang != null) return null
        // Spoken is tried first; reading is used only when spoken gives no deck match, and the
        // result is null when neither matches.
        return listOf(effectiveSpoken, effectiveReading).firstNotNullOfOrNull {
            AccountLanguage.matchLang(it, deckLanguages)
        }
    }
}
