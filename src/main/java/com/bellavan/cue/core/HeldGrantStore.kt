package com.bellavan.cue.core

import android.content.Context
import androidx.core.content.edit
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * The held artifact grants, one per deck, kept in app-private preferences so a reopened deck can
 * reuse its grant. [HeldGrants] decides what is held; this only keeps it.
 */
class HeldGrantStore(private val prefs: Prefs) {

    interface Prefs {
        fun read(): String?
        fun write(value: String?)
    }

    private val json = Json { ignoreUnknownKeys = true }
    private val serializer = MapSerializer(String.serializer(), HeldGrant.serializer())
    private var grants: MutableMap<String, HeldGrant>? = null

    @Synchronized
    private fun all(): MutableMap<String, HeldGrant> = grants ?: run {
        val raw = prefs.read()
        // An unreadable record holds nothing.
        val read = raw?.let { runCatching { json.decodeFromString(serializer, it) }.getOrNull() }.orEmpty()
        LinkedHashMap(read).also { grants = it }
    }

    private fun save() {
        val map = all()
        prefs.write(if (map.isEmpty()) null else json.encodeToString(serializer, map))
    }

    @Synchronized
    fun get(deckId: String): HeldGrant? = all()[deckId]

    @Synchronized
    fun put(grant: HeldGrant) {
        all()[grant.deckId] = grant
        save()
    }

    /** Record an extension of the held grant at [atMs], only while it is still [url]. */
    @Synchronized
    fun touch(deckId: String, url: String, atMs: Long) {
        val held = all()[deckId] ?: return
        if (held.url != url) return
        all()[deckId] = held.copy(lastExtendedAtMs = atMs)
        save()
    }

    @Synchronized
    fun forget(deckId: String) {
        if (all().remove(deckId) != null) save()
    }

    /** Forget the deck's grant only while it is still [url]. */
    @Synchronized
    fun forgetIf(deckId: String, url: String) {
        if (all()[deckId]?.url == url) forget(deckId)
    }

    @Synchronized
    fun clear() {
        all().clear()
        save()
    }

    /** Keep only the grants held by the account [digest]. */
    @Synchronized
    fun retainAccount(digest: String) {
        if (all().values.removeAll { it.account != digest }) save()
    }

    companion object {
        fun forContext(context: Context): HeldGrantStore {
            val prefs = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            return HeldGrantStore(object : Prefs {
                override fun read(): String? = prefs.getString(KEY, null)
                override fun write(value: String?) = prefs.edit { if (value == null) remove(KEY) else putString(KEY, value) }
            })
        }

        fun inMemory(): HeldGrantStore = HeldGrantStore(object : Prefs {
            private var held: String? = null
            override fun read(): String? = held
            override fun write(value: String?) { held = value }
        })

        private const val FILE = "cue.grants"
        private const val KEY = "held"
    }
}
