package com.bellavan.cue.core

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Holds the app origin, a SharedPreferences server-origin override for Settings, the cached
 * **room origin** and the caption-language catalogue, the latter two refreshed from
 * `GET /api/app-config`.
 */
class AppConfig(
    /** The app's origin (API/auth). */
    val appOrigin: HttpUrl,
    private val prefs: SharedPreferences?,
) {

    /**
     * A stored string that no longer parses is treated the same as one never cached.
     */
    private var _roomOrigin: HttpUrl? = prefs?.getString(KEY_ROOM_ORIGIN, null)?.toHttpUrlOrNull()

    val captionCatalogue: CaptionCatalogueCache = CaptionCatalogueCache(prefs)

    /**
     * The room origin from the last successful [refreshRoomOrigin], restored from prefs at
     * construction. `null` until one has been cached.
     */
    val roomOrigin: HttpUrl? get() = _roomOrigin

    /**
     * Refresh the cached room origin and the caption-language catalogue from `GET /api/app-config`,
     * persisting the room origin for the next cold start. A failed fetch keeps the previous values
     * and is not rethrown.
     */
    suspend fun refreshRoomOrigin(api: CueApi, nowMs: Long = System.currentTimeMillis()) {
        val config = try {
            api.get<AppConfigResponse>("/api/app-config", CueApi.Timeouts.Command)
        } catch (_: Exception) {
            // Returning here also skips adopt(), so the catalogue stays stale and the next stale
            // check fetches again.
            return
        }
        // A null or unparsable roomOrigin keeps the previous origin, but the catalogue is still
        // adopted.
        config.roomOrigin?.toHttpUrlOrNull()?.let { url ->
            _roomOrigin = url
            prefs?.edit { putString(KEY_ROOM_ORIGIN, config.roomOrigin) }
        }
        captionCatalogue.adopt(config.captionLanguages, nowMs)
    }

    /** Refresh the caption catalogue only when it is no longer fresh. */
    suspend fun refreshCaptionCatalogueIfStale(api: CueApi, nowMs: Long = System.currentTimeMillis()): Boolean {
        if (captionCatalogue.isFresh(nowMs)) return false
        // True means a refresh was attempted, even if the fetch failed.
        refreshRoomOrigin(api, nowMs)
        return true
    }

    /** The raw stored override string (possibly blank) for the `Settings` text field. */
    fun currentServerOriginOverride(): String =
        prefs?.getString(KEY_SERVER_ORIGIN, null).orEmpty()

    /** Stores the trimmed override, or removes it when blank. */
    fun setServerOriginOverride(value: String?) {
        // Null, empty and whitespace-only input all remove the override.
        val trimmed = value?.trim().orEmpty()
        prefs?.edit { if (trimmed.isEmpty()) remove(KEY_SERVER_ORIGIN) else putString(KEY_SERVER_ORIGIN, trimmed) }
    }

    companion object {
        const val DEFAULT_ORIGIN = "https://presenter.example"
        private const val PREFS = "cue"
        private const val KEY_SERVER_ORIGIN = "serverOrigin"
        private const val KEY_ROOM_ORIGIN = "roomOrigin"

        fun create(context: Context): AppConfig {
            val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // DEFAULT_ORIGIN is a fixed, well-formed https URL, so the !! cannot throw; a stored
            // override that doesn't parse falls back to it.
            return AppConfig(
                appOrigin = prefs.getString(KEY_SERVER_ORIGIN, null)?.toHttpUrlOrNull() ?: DEFAULT_ORIGIN.toHttpUrlOrNull()!!,
                prefs = prefs,
            )
        }
    }
}
