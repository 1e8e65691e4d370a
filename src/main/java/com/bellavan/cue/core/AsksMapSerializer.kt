package com.bellavan.cue.core

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject

/**
 * Asks-map decoder. Reads a JSON object of ask specs keyed by id and drops
 * entries that [askSpecFrom] can't parse. A non-JSON decoder or a non-object
 * element yields an empty map.
 *
 * serialize writes an empty `{}`.
 */
internal object AsksMapSerializer : KSerializer<Map<String, AskSpec>> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("com.bellavan.cue.core.AsksMap")

    override fun deserialize(decoder: Decoder): Map<String, AskSpec> {
        val json = decoder as? JsonDecoder ?: return emptyMap()
        // An array, primitive or JSON null here gives an empty map rather than an exception.
        val obj = json.decodeJsonElement() as? JsonObject ?: return emptyMap()
        return buildMap {
            // Kept entries stay in JSON key order. Skipped keys can leave the map smaller than the
            // object, or empty.
            for ((k, v) in obj) askSpecFrom(v)?.let { put(k, it) }
        }
    }

    /**
     * A non-JSON encoder gets nothing written.
     */
    override fun serialize(encoder: Encoder, value: Map<String, AskSpec>) {
        (encoder as? JsonEncoder)?.encodeJsonElement(kotlinx.serialization.json.JsonObject(emptyMap()))
    }
}
