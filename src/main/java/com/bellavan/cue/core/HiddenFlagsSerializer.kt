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
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * Decodes hidden flags defensively: a non-JSON decoder or a non-array value decodes to an
 * empty list, and any element that is not a JSON boolean `true` decodes to `false`, instead
 * of failing the whole decode. Encodes as a plain JSON boolean array; JSON only.
 */
object HiddenFlagsSerializer : KSerializer<List<Boolean>> {
    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("com.bellavan.cue.core.HiddenFlags")

    override fun deserialize(decoder: Decoder): List<Boolean> {
        val input = decoder as? JsonDecoder ?: return emptyList()
        val array = input.decodeJsonElement() as? JsonArray ?: return emptyList()
        return array.map { element ->
            val primitive = element as? JsonPrimitive
            // The string check matters because booleanOrNull also reads string content. For
            // example, ["true", true, 1, null] decodes to [false, true, false, false].
            primitive != null && !primitive.isString && primitive.booleanOrNull == true
        }
    }

    override fun serialize(encoder: Encoder, value: List<Boolean>) {
        // Encoding with a non-JSON format throws IllegalStateException rather than silently
        // writing nothing.
        val output = encoder as? JsonEncoder ?: error("JSON only")
        output.encodeJsonElement(JsonArray(value.map { JsonPrimitive(it) }))
    }
}
