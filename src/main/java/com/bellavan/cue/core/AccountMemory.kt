package com.bellavan.cue.core

import android.content.Context
import androidx.core.content.edit

/**
 * Plain memory of the last account that signed in on this device: its email
 * and digest, kept in app-private preferences.
 */
interface AccountMemory {
    /** Last-signed-in account on this install, or null when unset/cleared. */
    fun read(): RememberedAccount?

    /** Persist [account], or forget the last-signed-in account when null. */
    fun write(account: RememberedAccount?)

    companion object {
        /** App-private SharedPreferences memory. */
        fun forContext(context: Context): AccountMemory {
            // applicationContext keeps no Activity alive. Renaming FILE or the keys leaves saved
            // values unread.
            val prefs = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            return object : AccountMemory {
                override fun read(): RememberedAccount? {
                    val email = prefs.getString(KEY_EMAIL, null)?.takeIf { it.isNotEmpty() }
                    val digest = prefs.getString(KEY_DIGEST, null)?.takeIf { it.isNotEmpty() }
                    // An account needs both fields; if either is missing or empty, it reads as no
                    // account.
                    return if (email != null && digest != null) RememberedAccount(email, digest) else null
                }

                override fun write(account: RememberedAccount?) {
                    // Both keys change in one edit, applied without blocking, so email and digest
                    // are written or removed together.
                    prefs.edit {
                        if (account == null) {
                            remove(KEY_EMAIL)
                            remove(KEY_DIGEST)
                        } else {
                            putString(KEY_EMAIL, account.email)
                            putString(KEY_DIGEST, account.digest)
                        }
                    }
                }
            }
        }

        /** Volatile in-process memory: same behaviour, no device storage. */
        fun inMemory(): AccountMemory = object : AccountMemory {
            // Held only by this object; it is lost when the process ends.
            private var held: RememberedAccount? = null
            override fun read(): RememberedAccount? = held
            override fun write(account: RememberedAccount?) { held = account }
        }

        private const val FILE = "cue"
        private const val KEY_EMAIL = "session.lastAccountEmail"
        private const val KEY_DIGEST = "session.lastAccountDigest"
    }
}
