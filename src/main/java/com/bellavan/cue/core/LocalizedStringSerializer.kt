/*
 * Converts LocalizedString to and from JSON, and throws on any non-JSON format. Decoding accepts a
 * bare string or an object of strings and turns every other shape into an empty map. Encoding
 * always writes an object.
 */
package com.bellavan.cue.core

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

public object LocalizedStringSerializer : KSerializer<LocalizedString> {
    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("com.bellavan.cue.core.LocalizedString")

    override fun deserialize(decoder: Decoder): LocalizedString {
        val jd = (decoder as? JsonDecoder)
            ?: error("LocalizedString can only be decoded from JSON")
        // A number, boolean, null or array yields an empty LocalizedString rather than an error.
        return when (val element = jd.decodeJsonElement()) {
            is JsonObject -> LocalizedString(
                element.entries.associate { (tag, value) ->
                    // Strict: a non-String value empties the whole field, not just its locale.
                    val primitive = (value as? JsonPrimitive)?.takeIf { it.isString }
                        ?: return@deserialize LocalizedString(emptyMap())
                    tag to primitive.content
                },
            )
            is JsonPrimitive -> if (element.isString) {
                // The empty tag sorts before any real tag, so text() returns this value only when
                // asked for "" or through its sorted fallback.
                LocalizedString(mapOf("" to element.content))
            } else {
                LocalizedString(emptyMap())
            }
            else -> LocalizedString(emptyMap())
        }
    }

    override fun serialize(encoder: Encoder, value: LocalizedString) {
        val je = (encoder as? JsonEncoder) ?: error("LocalizedString can only be encoded to JSON")
        // A value read from a bare "Hi" is written back as {"":"Hi"}, so a round trip does not
        // give back the original shape; empty strings are written as they are.
        je.encodeJsonElement(JsonObject(value.values.mapValues { JsonPrimitive(it.value) }))
    }
}
