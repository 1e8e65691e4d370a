/*
 * Converts a list of localized titles to and from a JSON array holding one object per title, with
 * each of the title's keys mapped to a string primitive. Reading hands each array element to the
 * per-title serializer, while writing builds the objects directly from each title's values map.
 */
package com.bellavan.cue.core

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * JSON-only serializer for a list of [LocalizedString] titles.
 *
 * Decoding is lenient: a non-JSON decoder or a non-array element yields an
 * empty list. Each element is decoded through [LocalizedStringSerializer].
 */
object NavTitlesSerializer : KSerializer<List<LocalizedString>> {
    /**
     * The descriptor declares no elements, because both directions read or write whole JSON
     * elements.
     */
    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("com.bellavan.cue.core.NavTitles")

    override fun deserialize(decoder: Decoder): List<LocalizedString> {
        val jsonDecoder = decoder as? JsonDecoder ?: return emptyList()
        val array     = jsonDecoder.decodeJsonElement() as? JsonArray ?: return emptyList()
        // Uses the decoder's own Json instance, so its configuration applies to each element.
        return array.map { element ->
            jsonDecoder.json.decodeFromJsonElement(LocalizedStringSerializer, element)
        }
    }

    override fun serialize(encoder: Encoder, value: List<LocalizedString>) {
        // Unlike decoding, a non-JSON format throws an IllegalStateException here.
        val jsonEncoder = encoder as? JsonEncoder ?: error("JSON only")
        // For example, a title with values {en=Hi} is written as [{"en":"Hi"}].
        jsonEncoder.encodeJsonElement(
            JsonArray(value.map { JsonObject(it.values.mapValues { (_, v) -> JsonPrimitive(v) }) }),
        )
    }
}
