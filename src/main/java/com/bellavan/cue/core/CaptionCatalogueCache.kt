package com.bellavan.cue.core

import android.content.SharedPreferences
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * Stale-cap cache for the config `captionCatalogue` field. On creation
 * it restores the fetch stamp and any persisted rows (installing the
 * rows into [CaptionCatalogue]); [adopt] records a fetched field.
 */
class CaptionCatalogueCache(
    private val prefs: SharedPreferences?,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    var fetchedAtMs: Long? = null
        private set

    init {
        // A missing key reads as -1 and is filtered out, as is any non-positive stamp, so isFresh
        // stays false until the first adopt.
        fetchedAtMs = prefs?.getLong(KEY_AT, -1L)?.takeIf { it > 0L }
        val rows = prefs?.getString(KEY_ROWS, null)?.let {
            // Corrupt persisted JSON is swallowed here. Then nothing is installed and the
            // catalogue keeps what it held.
            try {
                CaptionCatalogueLogic.parse(json.parseToJsonElement(it))
            } catch (_: Exception) {
                null
            }
        }
        // Constructing the cache installs into the process-wide singleton as a side effect.
        if (rows != null) CaptionCatalogue.install(rows)
    }

    /** False before the first adopt, and for a future-dated stamp. */
    fun isFresh(nowMs: Long = clock()): Boolean =
        CaptionCatalogueLogic.isFresh(fetchedAtMs, nowMs)

    /**
     * Adopt one fetched config field: always stamps [fetchedAtMs] and
     * persists the stamp; the rows are persisted and installed only when
     * the field parses.
     *
     * @return true iff a parsed catalogue was installed
     */
    fun adopt(field: JsonElement?, nowMs: Long = clock()): Boolean {
        // The stamp moves even when the field fails to parse, so isFresh turns true while
        // previously installed rows stay live.
        fetchedAtMs = nowMs
        val parsed = CaptionCatalogueLogic.parse(field)
        prefs?.edit()?.apply {
            putLong(KEY_AT, nowMs)
            // On a parse failure the old persisted rows are left untouched, so the next start
            // restores the last good catalogue.
            if (parsed != null) {
                putString(KEY_ROWS,
                    json.encodeToString(ListSerializer(CaptionLanguage.serializer()), parsed))
            }
        }?.apply()
        if (parsed == null) return false
        CaptionCatalogue.install(parsed)
        return true
    }

    private companion object {
        const val KEY_AT = "captionCatalogueAt"

        const val KEY_ROWS = "captionCatalogue"

        val json = Json { ignoreUnknownKeys = true }
    }
}
