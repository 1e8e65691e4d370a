package com.bellavan.cue.core

import android.content.Context
import java.security.SecureRandom
import java.util.Base64
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * The ask widget's local state, in one place.
 *
 * For each presentation the store keeps:
 *
 *  - a `client` id, minted once and stable after that;
 *  - the per-ask answer the attendee gave, keyed by ask id.
 *
 * Everything is one small JSON record behind [AskPrefs]. The store itself is
 * pure string in, string out, so the pruning rules below work without a
 * [android.content.Context].
 *
 * The rules the store honours:
 *
 *  - a corrupt or missing record degrades to "fresh client, no answers" — never a
 *    crash;
 *  - the store is bounded (20 decks × 24 answers, LRU by deck).
 */
class AskClientStore(private val prefs: AskPrefs) {
    /** The backing key/value the store reads and writes. */
    interface AskPrefs {
        fun read(): String?
        fun write(value: String)
    }

    /**
     * Extra fields in the stored JSON are ignored rather than failing the whole load.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    /**
     * Returns this presentation's `client` id, minting and persisting one if none
     * is stored yet or the stored one is malformed. An empty presentation id gets
     * a fresh id that is not stored.
     */
    fun clientId(presentationId: String): String {
        if (presentationId.isEmpty()) return newClientId()
        val talks = load()
        val existing = talks[presentationId]
        // A valid id also counts as use, so reading the id moves the deck to the back of the
        // eviction order and saves.
        if (existing != null && CLIENT_ID_RE.matches(existing.client)) {
            touch(talks, presentationId, existing)
            save(talks)
            return existing.client
        }
        val minted = newClientId()
        // A reminted id keeps any answers already stored under the deck.
        val record = StoredTalk(client = minted, mine = existing?.mine ?: emptyMap())
        touch(talks, presentationId, record)
        save(talks)
        return minted
    }

    /**
     * The answers this attendee gave, keyed by ask id. Answers whose stored value
     * cannot be read back are skipped.
     */
    fun mine(presentationId: String): Map<String, AskMine> {
        // Reading answers does not touch the deck, so it leaves the eviction order unchanged.
        val record = load()[presentationId] ?: return emptyMap()
        return buildMap {
            for ((askId, answer) in record.mine) {
                val value = askValueFrom(answer.value) ?: continue
                put(askId, AskMine(round = answer.round, value = value))
            }
        }
    }

    /** Remember one answer. Empty ids are ignored. */
    fun remember(presentationId: String, askId: String, answer: AskMine) {
        if (presentationId.isEmpty() || askId.isEmpty()) return
        val talks = load()
        // A new deck gets its own client id, so every stored record has one.
        val existing = talks[presentationId] ?: StoredTalk(client = newClientId())
        val mine = LinkedHashMap(existing.mine)
        // Overwriting an ask that is already present keeps its original slot, so eviction follows
        // the order in which asks were first answered.
        mine[askId] = StoredAnswer(round = answer.round, value = answer.value.toJson())
        // Hold on to the most recent answers only.
        while (mine.size > MAX_ASKS_PER_TALK) mine.remove(mine.keys.first())
        touch(talks, presentationId, existing.copy(mine = mine))
        save(talks)
    }

    /**
     * Stores a batch of answers in the map's iteration order. With 30 new answers, the first 6 are
     * dropped again to stay within 24.
     */
    fun rememberAll(presentationId: String, answers: Map<String, AskMine>) {
        if (presentationId.isEmpty() || answers.isEmpty()) return
        val talks = load()
        val existing = talks[presentationId] ?: StoredTalk(client = newClientId())
        val mine = LinkedHashMap(existing.mine)
        for ((askId, answer) in answers) {
            mine[askId] = StoredAnswer(round = answer.round, value = answer.value.toJson())
        }
        while (mine.size > MAX_ASKS_PER_TALK) mine.remove(mine.keys.first())
        touch(talks, presentationId, existing.copy(mine = mine))
        save(talks)
    }

    /** Forget everything. */
    fun clear() {
        // "{}" decodes back as an empty map.
        try { prefs.write("{}") } catch (e: Exception) { }
    }

    /** @return the number of decks currently remembered. */
    internal fun size(): Int = load().size

    @Serializable
    private data class StoredTalk(
        val client: String,
        val mine: Map<String, StoredAnswer> = emptyMap(),
    )

    @Serializable
    private data class StoredAnswer(val round: Int, val value: JsonElement)

    /**
     * Load the record, or an empty map when it is missing, blank, or corrupt. A
     * corrupt record degrades to "fresh client, no answers" rather than throwing.
     */
    private fun load(): LinkedHashMap<String, StoredTalk> {
        /**
         * Decode failures yield an empty map, and the next save overwrites the unreadable record.
         */
        val raw = prefs.read() ?: return LinkedHashMap()
        return try {
            LinkedHashMap(
                json.decodeFromString(
                    MapSerializer(String.serializer(), StoredTalk.serializer()),
                    raw,
                ),
            )
        } catch (e: Exception) {
            LinkedHashMap()
        }
    }

    private fun save(talks: LinkedHashMap<String, StoredTalk>) {
        // Bound the store, dropping the least recently used decks first. Write
        // failures are ignored.
        while (talks.size > MAX_TALKS) talks.remove(talks.keys.firstOrNull() ?: break)
        try {
            prefs.write(json.encodeToString(MapSerializer(String.serializer(), StoredTalk.serializer()), talks))
        } catch (e: Exception) { }
    }

    /**
     * The maps rely on LinkedHashMap insertion order, so the first key is always the least
     * recently touched deck.
     */
    private fun touch(talks: LinkedHashMap<String, StoredTalk>, presentationId: String, record: StoredTalk) {
        // Re-insert at the end so the deck you just used is the last to be dropped.
        talks.remove(presentationId)
        talks[presentationId] = record
    }

    companion object {
        const val MAX_TALKS: Int = 20
        private const val MAX_ASKS_PER_TALK: Int = 24

        private const val PREFS = "cue.asks"
        private const val CLIENT_ID_BYTES = 16

        /** The shape a stored client id must have to be reused. */
        private val CLIENT_ID_RE = Regex("^[A-Za-z0-9_-]{16,64}$")

        fun create(context: Context): AskClientStore =
            AskClientStore(SharedAskPrefs(context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)))

        /**
         * 16 random bytes encode to 22 URL-safe Base64 characters without padding, which sits
         * inside the 16–64 range that CLIENT_ID_RE accepts for reuse.
         */
        private fun newClientId(): String {
            val bytes = ByteArray(CLIENT_ID_BYTES)
            SecureRandom().nextBytes(bytes)
            return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        }
    }
}
