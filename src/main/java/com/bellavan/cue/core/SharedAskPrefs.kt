package com.bellavan.cue.core

import android.content.SharedPreferences

/**
 * Thin [AskClientStore.AskPrefs] backed by one string in Android's shared
 * preferences under key `"talks"`.
 */
internal class SharedAskPrefs(private val prefs: SharedPreferences) : AskClientStore.AskPrefs {
    override fun read(): String? = prefs.getString(KEY, null)

    override fun write(value: String) {
        val editor = prefs.edit()
        editor.putString(KEY, value)
        // apply() updates the in-memory value at once and writes to disk in the background.
        editor.apply()
    }

    companion object {
        private const val KEY = "talks"
    }
}
