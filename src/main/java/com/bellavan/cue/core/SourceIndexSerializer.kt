/*
 * Converts a nullable list of ints to and from JSON, keeping null, a list of parsed entries and an
 * empty list as three distinct decoded results.
 */
package com.bellavan.cue.core

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * Codec for [Slide.sourceIndex]: array → per-element Ints (non-numerics → -1);
 * null → null ("no citation"); present-but-wrong-type → empty → "unknown".
 * JSON only.
 */
object SourceIndexSerializer : KSerializer<List<Int>?> {
    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("com.bellavan.cue.core.SourceIndex")

    /**
     * Example: [2, "3", 4.5, null] decodes to [2, -1, -1, -1], because the quoted number, the
     * decimal and the JSON null inside the array all fail the non-string Int parse.
     */
    override fun deserialize(decoder: Decoder): List<Int>? {
        // A non-JSON decoder yields null, the same result as an explicit JSON null.
        val json = decoder as? JsonDecoder ?: return null
        return when (val element = json.decodeJsonElement()) {
            is JsonNull -> null
            is JsonArray -> element.map { item ->
                (item as? JsonPrimitive)?.takeIf { !it.isString }
                    ?.let { it.content.toIntOrNull() }
                    ?: -1
            }
            else -> emptyList()
        }
    }

    override fun serialize(encoder: Encoder, value: List<Int>?) {
        val json = encoder as? JsonEncoder ?: error("JSON only")
        // Entries of -1 are written back as plain numbers, so a decoded list re-encodes unchanged;
        // a null list becomes JSON null, never an empty array.
        val element: JsonElement = value?.let { list -> JsonArray(list.map { JsonPrimitive(it) }) } ?: JsonNull
        json.encodeJsonElement(element)
    }
}
