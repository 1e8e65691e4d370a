package com.bellavan.cue.ui.screens

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * A partial policy body: only the fields being changed, always sent together with the `screenId`.
 * Each companion helper yields the patch for one field; patches combine with [plus].
 *
 * Nullable fields (e.g. `idleDeckId`, `idleHoldSlide`, `language`) are sent as JSON `null` to clear them.
 */
data class PolicyPatch(val fields: Map<String, JsonElement> = emptyMap()) {

    /**
     * On a duplicate key the right-hand patch wins, so in a + b a field set by both keeps b's
     * value.
     */
    operator fun plus(other: PolicyPatch): PolicyPatch = PolicyPatch(fields + other.fields)

    /**
     * True when nothing changed; body still sends the screenId alone.
     */
    val isEmpty: Boolean get() = fields.isEmpty()

    /** The full body for [screenId]: the `screenId` plus every changed field.
     *  An empty patch still carries just the `screenId`. */
    fun body(screenId: String): JsonObject =
        JsonObject(linkedMapOf("screenId" to JsonPrimitive(screenId)) + fields)

    /** Serialize [body] for [screenId] to a JSON string. */
    fun encode(screenId: String): String = body(screenId).toString()

    /**
     * Each helper yields exactly one key. A JsonNull value is sent as a key so the server clears
     * the field rather than ignoring it.
     */
    companion object {
        // A field in fields named "screenId" would override the id in body.
        private fun one(key: String, value: JsonElement): PolicyPatch = PolicyPatch(mapOf(key to value))

        /** Set openness. */
        fun openness(value: String): PolicyPatch = one("openness", JsonPrimitive(value))

        /** Set the language tag; `null` clears it. */
        fun language(tag: String?): PolicyPatch = one("language", tag?.let(::JsonPrimitive) ?: JsonNull)

        /** Set the idle-loop deck; `null` clears it. */
        fun idleDeck(deckId: String?): PolicyPatch = one("idleDeckId", deckId?.let(::JsonPrimitive) ?: JsonNull)

        /** QR placement identifier. */
        fun qrPlacement(value: String): PolicyPatch = one("qrPlacement", JsonPrimitive(value))

        /** Toggle the name caption. */
        fun nameCaption(on: Boolean): PolicyPatch = one("nameCaption", JsonPrimitive(on))

        /** Hold slide [index] of the idle loop; `null` clears it. */
        fun idleHoldSlide(index: Int?): PolicyPatch = one("idleHoldSlide", index?.let(::JsonPrimitive) ?: JsonNull)

        /** Pause or resume the idle loop. Carried with [idleHoldSlide]. */
        fun idleLoopPaused(paused: Boolean): PolicyPatch = one("idleLoopPaused", JsonPrimitive(paused))
    }
}
