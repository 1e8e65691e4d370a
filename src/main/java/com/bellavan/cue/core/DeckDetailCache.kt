package com.bellavan.cue.core

/**
 * In-memory ring of parsed decks, keyed by deck id, so a pre-parsed `DeckDetail`
 * can be passed down instead of refetching and reparsing it. Plain class (not an
 * object) with an injectable clock, so staleness edge cases can be tested.
 *
 * Process-lifetime: entries live until evicted or [clear] is called.
 */
class DeckDetailCache(
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /** One cached parse, stamped with when the bytes were read. */
    data class Entry(val detail: DeckDetail, val fetchedAtMs: Long)

    // LinkedHashMap keeps insertion order for the ring; `put` re-inserts so a
    // re-cached deck moves to the back.
    private val entries = LinkedHashMap<String, Entry>()

    /** Caches `detail` under its id, evicting the oldest entry past the cap. */
    fun put(detail: DeckDetail, fetchedAtMs: Long = clock()) {
        /**
         * Assigning an existing key keeps its old slot in a LinkedHashMap, so the key is removed
         * first to move it to the back.
         */
        entries.remove(detail.id)
        entries[detail.id] = Entry(detail, fetchedAtMs)
        while (entries.size > MAX_ENTRIES) {
            // The first key is the oldest insertion; with at most 20 entries before this put, the
            // loop removes one at most.
            entries.remove(entries.keys.first())
        }
    }

    /**
     * The cached parse for `deckId` when it is no older than `maxAgeMs`, else null.
     * Non-monotonic clocks (a user rewinding the wall clock) fail safe: a
     * future-stamped entry reads as not fresh.
     */
    fun fresh(deckId: String, maxAgeMs: Long = PASS_DOWN_MAX_AGE_MS): Entry? {
        val entry = entries[deckId] ?: return null
        val age = clock() - entry.fetchedAtMs
        // Both bounds are inclusive: fetched at 1000 with the default 600000 ms, the entry stays
        // fresh through 601000; a negative age is never fresh.
        return if (age in 0..maxAgeMs) entry else null
    }

    fun clear() {
        entries.clear()
    }

    companion object {
        // Cap on cached entries; the oldest is evicted once it is exceeded.
        private const val MAX_ENTRIES: Int = 20

        /** How fresh the bytes must be to pass down rather than refetch. */
        const val PASS_DOWN_MAX_AGE_MS: Long = 10 * 60 * 1000L

        /** How stale the parse may grow before DeckDetail refetches to refresh the detail chrome. */
        const val CHROME_REFRESH_AFTER_MS: Long = 60 * 1000L

        /**
         * Whether a pass-down entry is old enough that DeckDetail should refetch to
         * refresh the detail chrome.
         */
        fun wantsChromeRefresh(entry: Entry, nowMs: Long): Boolean =
            nowMs - entry.fetchedAtMs > CHROME_REFRESH_AFTER_MS
    }
}
