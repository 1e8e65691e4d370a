/*
 * Stores the caption-row choice as its raw string under one preference key, and reads it back
 * through CaptionRowsSetting.of, so a missing or unknown value comes back as Auto. The store only
 * talks to the Prefs interface: create connects it to a private SharedPreferences file, and tests
 * can pass in any Prefs.
 */
package com.bellavan.cue.ui.live

import android.content.Context
import android.content.SharedPreferences

/**
 * Read/write for the persisted [CaptionRowsSetting], behind the [Prefs] seam.
 */
class CaptionRowsStore(private val prefs: Prefs) {

    fun read(): CaptionRowsSetting = CaptionRowsSetting.of(prefs.read())

    fun write(setting: CaptionRowsSetting) {
        prefs.write(setting.raw)
    }

    interface Prefs {
        fun read(): String?
        fun write(value: String)
    }

    private class SharedRowsPrefs(private val prefs: SharedPreferences) : Prefs {
        override fun read(): String? = prefs.getString(CaptionRowsSetting.STORAGE_KEY, null)
        override fun write(value: String) {
            val editor = prefs.edit()
            editor.putString(CaptionRowsSetting.STORAGE_KEY, value)
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a read right after a write already sees the new value.
            editor.apply()
        }
    }

    companion object {
        private const val PREFS = "cue.live"

        /** Real-app factory backed by the app's SharedPreferences. */
        fun create(context: Context): CaptionRowsStore {
            val app = context.applicationContext
            return CaptionRowsStore(
                SharedRowsPrefs(app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)),
            )
        }
    }
}
