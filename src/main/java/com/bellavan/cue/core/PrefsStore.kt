package com.bellavan.cue.core

import com.bellavan.cue.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/** Live source of the signed-in user's language preferences. */
class PrefsStore(private val api: CueApi) {
    /** A field state for a partial update: absent fields are left out, set fields are sent (null as JSON null). */
    sealed interface Field {
        data object Absent : Field
        data class Set(val value: String?) : Field
    }

    private val _prefs = MutableStateFlow(UserPrefs.none)
    val prefs: StateFlow<UserPrefs> = _prefs.asStateFlow()

    val value: UserPrefs get() = _prefs.value

    /** Replace the current prefs (null falls back to the defaults) and update the reader language. */
    fun adopt(prefs: UserPrefs?) {
        _prefs.value = prefs ?: UserPrefs.none
        // The reader language follows every adopt, including the null fallback to defaults.
        ResolvedTitle.readerLang = _prefs.value.effectiveReading
    }

    /** Refresh from the server. Best-effort: a failure keeps what we have and surfaces
     *  nothing. */
    suspend fun refresh() {
        try {
            val raw = api.getText("/api/me/prefs", CueApi.Timeouts.Patient)
            val parsed = withContext(Dispatchers.IO) {
                try { api.json.decodeFromString(UserPrefs.serializer(), raw) }
                catch (e: Exception) { throw CueApiException(200, null, detail = "Could not read the server response. ${e.message}") }
            }
            adopt(parsed)
        } catch (_: Exception) {
            // Best-effort.
        }
    }

    /** Persist a partial update and adopt the server's reply. Returns null on success or when
     * there is nothing to send, otherwise the message for the failure. */
    suspend fun update(readingLang: Field = Field.Absent, spokenLang: Field = Field.Absent): UiText? {
        val body = buildJsonObject {
            // Absent leaves the key out so the server keeps it, while Set(null) sends JSON null to
            // clear it.
            if (readingLang is Field.Set) put("readingLang", readingLang.value?.let { JsonPrimitive(it) } ?: JsonNull)
            if (spokenLang is Field.Set) put("spokenLang", spokenLang.value?.let { JsonPrimitive(it) } ?: JsonNull)
        }
        // Nothing set means no request and the same null as success, so callers can't tell a no-op
        // from a save.
        if (body.isEmpty()) return null
        return try {
            val raw = api.patchText("/api/me/prefs", body.toString())
            // Prefs change only after the reply parses; any failure leaves them as they were.
            adopt(api.json.decodeFromString(UserPrefs.serializer(), raw))
            null
        } catch (e: Exception) {
            UserFacingError.message(e, UiText.Res(R.string.core_language_save_failed))
        }
    }

    suspend fun setReadingLang(tag: String): UiText? = update(readingLang = Field.Set(tag))
    suspend fun setSpokenLang(tag: String): UiText? = update(spokenLang = Field.Set(tag))
}
