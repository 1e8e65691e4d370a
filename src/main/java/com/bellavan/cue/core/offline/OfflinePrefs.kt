package com.bellavan.cue.core.offline

import android.content.Context
import androidx.core.content.edit
import java.time.Instant

/**
 * The offline store's settings and memory: the size cap, the decks kept on purpose (pinned),
 * and when each deck was last opened (the recent half of the sync scope).
 */
interface OfflinePrefs {
    var cap: Long
    var pinned: Set<String>
    var opens: Map<String, Instant>

    companion object {
        /** App-private SharedPreferences. */
        fun forContext(context: Context): OfflinePrefs {
            val prefs = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            return object : OfflinePrefs {
                override var cap: Long
                    get() = prefs.getLong(KEY_CAP, OfflineStoreLogic.DEFAULT_CAP_BYTES)
                    set(value) = prefs.edit { putLong(KEY_CAP, value) }
                override var pinned: Set<String>
                    get() = prefs.getStringSet(KEY_PINNED, null)?.toSet().orEmpty()
                    set(value) = prefs.edit { putStringSet(KEY_PINNED, value) }
                // Stored as "deckId=instant" lines.
                override var opens: Map<String, Instant>
                    get() = prefs.getStringSet(KEY_OPENS, null).orEmpty().mapNotNull { line ->
                        val at = runCatching { OfflineTime.instant(line.substringAfterLast('=')) }.getOrNull()
                        at?.let { line.substringBeforeLast('=') to it }
                    }.toMap()
                    set(value) = prefs.edit {
                        putStringSet(KEY_OPENS, value.map { (id, at) -> "$id=${OfflineTime.stamp(at)}" }.toSet())
                    }
            }
        }

        /** In-process memory with the same defaults. */
        fun inMemory(): OfflinePrefs = object : OfflinePrefs {
            override var cap: Long = OfflineStoreLogic.DEFAULT_CAP_BYTES
            override var pinned: Set<String> = emptySet()
            override var opens: Map<String, Instant> = emptyMap()
        }

        private const val FILE = "cue.offline"
        private const val KEY_CAP = "cap"
        private const val KEY_PINNED = "pinned"
        private const val KEY_OPENS = "opens"
    }
}
