package com.bellavan.cue.core

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Persists + vends the local active presentation pointer.
 *
 * Never used as proof of a live presentation — only as a hint that there might be one worth
 * asking the server about. The TTL is [ActivePresentationPolicy.TTL_MS].
 * Every method no-ops on null [prefs].
 */
class ActivePresentationStore(private val prefs: SharedPreferences?) {

    /**
     * Unknown fields in a stored pointer are ignored, so the pointer still decodes instead of
     * reading as absent.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * The currently-recorded pointer, or null when none is set or the stored value can't be
     * decoded. A storage/decode failure is deliberately not an error path: the pointer is an
     * optional hint, and failing to read one must never interfere with normal control flow.
     */
    fun load(): ActivePresentation? {
        // A missing key and null prefs both read as "no pointer".
        val stored = prefs?.getString(KEY_ACTIVE_PRESENTATION, null) ?: return null
        return try {
            json.decodeFromString<ActivePresentation>(stored)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Record [deckId] + [roomId] as the presentation now in progress. No-ops when either id is
     * empty or when this exact `(deck, room)` is already recorded, so a repeated record doesn't
     * churn the stored `startedAtMs`.
     */
    fun record(deckId: String, roomId: String, nowMs: Long = System.currentTimeMillis()) {
        if (deckId.isEmpty()) return
        if (roomId.isEmpty()) return
        val existing = load()
        // Comparison goes through load(), so an undecodable stored value counts as absent and gets
        // overwritten.
        if (existing != null && existing.roomId == roomId && existing.deckId == deckId) return
        val presentation = ActivePresentation(deckId = deckId, roomId = roomId, startedAtMs = nowMs)
        // With null prefs nothing is written, so load() keeps returning null.
        prefs ?: return
        prefs.edit {
            putString(KEY_ACTIVE_PRESENTATION, json.encodeToString(presentation))
        }
    }

    /** Forget the recorded presentation, if any. */
    fun clear() {
        prefs ?: return
        prefs.edit {
            remove(KEY_ACTIVE_PRESENTATION)
        }
    }

    /**
     * Forget the recorded presentation only when it belongs to [roomId]. Never clears a
     * different run's pointer.
     */
    fun clearIfRoom(roomId: String) {
        val existing = load() ?: return
        // A pointer for another room is left in place.
        if (existing.roomId != roomId) return
        clear()
    }

    /**
     * The recorded presentation when it belongs to [deckId] and [ActivePresentationPolicy.isPlausiblyAlive]
     * at [nowMs]. Null otherwise — the hint is expired, for a different deck, or absent.
     */
    fun resumable(deckId: String, nowMs: Long = System.currentTimeMillis()): ActivePresentation? {
        val existing = load() ?: return null
        if (existing.deckId != deckId) return null
        // The bound is exclusive. For example, with startedAtMs 0 the pointer is still live at
        // 28,799,999 and expired at 28,800,000.
        if (!ActivePresentationPolicy.isPlausiblyAlive(existing.startedAtMs, nowMs)) return null
        return existing
    }

    companion object {
        /**
         * This shares the "cue" file with AppConfig's keys, so it must differ from "serverOrigin"
         * and "roomOrigin".
         */
        private const val KEY_ACTIVE_PRESENTATION = "activePresentation"

        /** Mirrors [AppConfig.Companion.create] — the same `cue` SharedPreferences file. */
        fun create(context: Context): ActivePresentationStore =
            ActivePresentationStore(
                context.applicationContext.getSharedPreferences("cue", Context.MODE_PRIVATE),
            )
    }
}
