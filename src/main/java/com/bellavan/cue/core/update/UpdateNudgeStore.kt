package com.bellavan.cue.core.update

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import kotlinx.serialization.json.Json

/** Persists the update-nudge state in SharedPreferences. */
class UpdateNudgeStore(private val prefs: SharedPreferences?) {

    /**
     * Extra stored fields are ignored when decoding; null fields are left out when encoding.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    // Result of the last check: when it ran and whether it succeeded (success ⇒ 24h TTL, failure ⇒ 1h retry).
    val lastAttemptAtMs: Long?
        get() = prefs?.takeIf { it.contains(KEY_LAST_AT) }?.getLong(KEY_LAST_AT, 0L)

    /**
     * A missing key reads false, but a never-run check is caught earlier because lastAttemptAtMs
     * is then null.
     */
    val lastAttemptSucceeded: Boolean
        get() = prefs?.getBoolean(KEY_LAST_OK, false) ?: false

    /** installed versionCode the last check ran against — used to force a re-check after an install. */
    val lastAttemptVersionCode: Long?
        get() = prefs?.takeIf { it.contains(KEY_LAST_VERSION) }?.getLong(KEY_LAST_VERSION, 0L)

    // Version code the user last dismissed the banner for.
    val dismissedVersionCode: Long?
        get() = prefs?.takeIf { it.contains(KEY_DISMISSED) }?.getLong(KEY_DISMISSED, 0L)

    // Last remembered available update; null when none is stored or it can't be decoded.
    val lastAvailable: AndroidUpdateInfo?
        get() = prefs?.getString(KEY_AVAILABLE, null)
            ?.let {
                try {
                    json.decodeFromString(AndroidUpdateInfo.serializer(), it)
                } catch (e: Exception) {
                    // Undecodable JSON reads as no update, yet stays stored until recordAvailable
                    // overwrites or removes it.
                    null
                }
            }

    fun recordAvailable(info: AndroidUpdateInfo?) {
        prefs?.edit {
            // Null clears the remembered update.
            if (info == null) remove(KEY_AVAILABLE)
            else putString(KEY_AVAILABLE, json.encodeToString(AndroidUpdateInfo.serializer(), info))
        }
    }

    fun recordAttempt(succeeded: Boolean, nowMs: Long = System.currentTimeMillis(), installedVersionCode: Long? = null) {
        // All three values go in one edit, so time, outcome and version stay consistent.
        prefs?.edit {
            putLong(KEY_LAST_AT, nowMs)
            putBoolean(KEY_LAST_OK, succeeded)
            // Removing the key makes a later known installed version force a re-check.
            if (installedVersionCode == null) remove(KEY_LAST_VERSION)
            else putLong(KEY_LAST_VERSION, installedVersionCode)
        }
    }

    fun recordDismissed(versionCode: Long) {
        // Overwrites unconditionally; a lower code lowers the banner threshold.
        prefs?.edit { putLong(KEY_DISMISSED, versionCode) }
    }

    // Background auto-download, on by default.
    var autoDownload: Boolean
        get() = prefs?.getBoolean(KEY_AUTO_DOWNLOAD, true) ?: true
        set(value) { prefs?.edit { putBoolean(KEY_AUTO_DOWNLOAD, value) } }

    // Opt-in to download the update over mobile data as well (default off).
    var allowMobileData: Boolean
        get() = prefs?.getBoolean(KEY_MOBILE_DATA, false) ?: false
        set(value) { prefs?.edit { putBoolean(KEY_MOBILE_DATA, value) } }

    companion object {
        /**
         * These names are persisted; renaming one orphans the stored value.
         */
        private const val PREFS = "cue"
        private const val KEY_LAST_AT = "updateCheckAtMs"
        private const val KEY_LAST_OK = "updateCheckOk"
        private const val KEY_LAST_VERSION = "updateCheckVersionCode"
        private const val KEY_DISMISSED = "updateDismissedVersionCode"
        private const val KEY_AVAILABLE = "updateAvailable"
        private const val KEY_AUTO_DOWNLOAD = "updateAutoDownload"
        private const val KEY_MOBILE_DATA = "updateAllowMobileData"

        /**
         * With a null prefs, built directly, every read returns its default and every write does
         * nothing.
         */
        fun create(context: Context): UpdateNudgeStore =
            UpdateNudgeStore(context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE))
    }
}
