/*
 * Decodes a JSON object of Ask frames by handing it to askFramesFrom. It encodes every value as an
 * empty JSON object, including null and non-empty maps, so a round trip does not keep frames.
 */
package com.bellavan.cue.core

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.nullable
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject

/** Serializer for a map of Ask frames that delegates decoding to [askFramesFrom]. */
object AskFramesMapSerializer : KSerializer<Map<String, AskFrame>?> {
    /**
     * The descriptor is nullable to match the nullable map type.
     */
    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("com.bellavan.cue.core.AskFramesMap").nullable

    override fun deserialize(decoder: Decoder): Map<String, AskFrame>? {
        // A decoder that is not JSON yields null without reading any input.
        val json = decoder as? JsonDecoder ?: return null
        val element = json.decodeJsonElement()
        // Arrays, primitives and JSON null decode to null instead of throwing.
        if (element !is JsonObject) return null
        return askFramesFrom(element)
    }

    // Always encodes as an empty JSON object.
    override fun serialize(encoder: Encoder, value: Map<String, AskFrame>?) {
        (encoder as? JsonEncoder)?.encodeJsonElement(JsonObject(emptyMap<String, JsonElement>()))
    }
}
