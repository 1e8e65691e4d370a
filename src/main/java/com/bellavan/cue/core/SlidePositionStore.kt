package com.bellavan.cue.core

import android.content.Context
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Per-deck "your place" memory: resume a partially-seen deck at the last slide
 * you saw.
 *
 * The key is `deckId`; `count` is held alongside the index so a deck whose
 * size changed is not resumed onto the wrong page.
 */
class SlidePositionStore(private val prefs: Prefs) {

    interface Prefs {
        fun read(): String?
        fun write(value: String)
    }

    /** What is remembered about one deck. */
    @Serializable
    data class Position(val index: Int, val count: Int)

    private val json = Json { ignoreUnknownKeys = true }

    private fun load(): LinkedHashMap<String, Position> {
        val raw = prefs.read() ?: return LinkedHashMap()
        return try {
            LinkedHashMap(
                json.decodeFromString(
                    MapSerializer(String.serializer(), Position.serializer()),
                    raw,
                )
            )
        } catch (_: Exception) {
            // Corrupt store — treat as empty.
            LinkedHashMap()
        }
    }

    private fun save(decks: LinkedHashMap<String, Position>) {
        // Keep the newest MAX_DECKS decks (LinkedHashMap order = write recency).
        while (decks.size > MAX_DECKS) decks.keys.firstOrNull()?.let { decks.remove(it) } ?: break
        try {
            prefs.write(
                json.encodeToString(MapSerializer(String.serializer(), Position.serializer()), decks)
            )
        } catch (_: Exception) {
            // Persistence is best-effort; never fail the caller.
        }
    }

    fun stored(deckId: String): Position? = load()[deckId]

    fun record(deckId: String, index: Int, count: Int) {
        // Empty ids, empty decks and indexes past the end are ignored without touching what is
        // stored.
        if (deckId.isEmpty() || count <= 0 || index >= count) return
        // Resuming at slide 0 is the same as having no memory, so index 0 or below drops the
        // entry.
        if (index <= 0) {
            clear(deckId)
            return
        }
        val decks = load()
        val next = Position(index, count)
        // Skip the write only when the value is unchanged and already newest. Otherwise it is
        // moved to the end so trimming keeps it.
        if (decks[deckId] == next && decks.keys.lastOrNull() == deckId) return
        decks.remove(deckId) // re-insert so it becomes the most-recent entry
        decks[deckId] = next
        save(decks)
    }

    /** The index to resume at, or null if none is stored for this deck at this size. */
    fun resumeIndex(deckId: String, count: Int): Int? {
        val p = load()[deckId] ?: return null
        // A different slide count means the stored index may point at another page.
        if (p.count != count) return null
        return if (p.index in 0 until count) p.index else null
    }

    fun clear(deckId: String) {
        val decks = load()
        // Only write when an entry was actually removed.
        if (decks.remove(deckId) != null) save(decks)
    }

    companion object {
        private const val PREFS = "cue.positions"
        private const val KEY = "decks"

        /** How many decks' positions are kept, so the store can't grow without bound. */
        const val MAX_DECKS = 200

        /** Production instance backed by shared preferences. */
        fun create(context: Context): SlidePositionStore {
            val sp = context.applicationContext
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            return SlidePositionStore(
                object : Prefs {
                    override fun read(): String? = sp.getString(KEY, null)
                    override fun write(value: String) {
                        val editor = sp.edit()
                        editor.putString(KEY, value)
                        editor.apply()
                    }
                }
            )
        }
    }
}
