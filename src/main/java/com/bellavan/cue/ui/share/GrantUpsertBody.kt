package com.bellavan.cue.ui.share

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Serializes the POST body for the share-grants upsert endpoint. Encoded by
 * hand so that an *absent* `presentUntil` (keep the existing window) stays
 * distinct from an explicit `null` (clear it): omit means keep, null means
 * clear.
 */
data class GrantUpsertBody(
    val email: String,
    val canComment: Boolean,
    val canPresent: Boolean,
    val canFork: Boolean,
    val canEdit: Boolean,
    val hideNotes: Boolean = false,
    val presentUntil: PresentUntilChange = PresentUntilChange.Keep,
    /** Null omits the field. */
    val notify: Boolean? = null,
) {
    /**
     * Every upsert sends all four caps and hideNotes, so the server gets the complete rung on each
     * write, even when only one field changed.
     */
    fun encode(): String = buildJsonObject {
        put("email", JsonPrimitive(email))
        put("canComment", JsonPrimitive(canComment))
        put("canPresent", JsonPrimitive(canPresent))
        put("canFork", JsonPrimitive(canFork))
        put("canEdit", JsonPrimitive(canEdit))
        put("hideNotes", JsonPrimitive(hideNotes))
        // Keep adds no key at all, which makes the server keep the existing window. Clear writes a
        // literal JSON null, which removes it. Merging the two into one nullable field would make
        // one of them impossible to send.
        when (val change = presentUntil) {
            PresentUntilChange.Keep -> Unit
            PresentUntilChange.Clear -> put("presentUntil", JsonNull)
            is PresentUntilChange.Set -> put("presentUntil", JsonPrimitive(change.date))
        }
        // A null notify leaves the key out. Unlike presentUntil, this field has no way to send an
        // explicit null.
        notify?.let { put("notify", JsonPrimitive(it)) }
    }.toString()

    companion object {
        /** A rung change carrying every other field unchanged. `presentUntil`
         *  is always [PresentUntilChange.Keep], so a rung change never
         *  rewrites (or clears) a co-ownership window. */
        fun forRung(
            email: String,
            rung: GrantRung,
            hideNotes: Boolean = false,
            notify: Boolean? = null,
        ): GrantUpsertBody = forCaps(email, rung.caps, hideNotes, notify = notify)

        // This is the only factory that takes presentUntil. forRung leaves it at the default Keep.
        fun forCaps(
            email: String,
            caps: GrantCaps,
            hideNotes: Boolean = false,
            presentUntil: PresentUntilChange = PresentUntilChange.Keep,
            notify: Boolean? = null,
        ): GrantUpsertBody = GrantUpsertBody(
            email = email,
            canComment = caps.canComment,
            canPresent = caps.canPresent,
            canFork = caps.canFork,
            canEdit = caps.canEdit,
            hideNotes = hideNotes,
            presentUntil = presentUntil,
            notify = notify,
        )
    }
}
