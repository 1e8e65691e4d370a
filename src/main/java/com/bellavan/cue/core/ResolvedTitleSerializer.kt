package com.bellavan.cue.core

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonPrimitive

/**
 * Reads a localized title and resolves it to a single string in {@link ResolvedTitle#readerLang},
 * falling back to English; an empty string when nothing matches or the format is not JSON.
 */
object ResolvedTitleSerializer : KSerializer<String> {
    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor(ResolvedTitle::class.java.name)

    override fun deserialize(decoder: Decoder): String {
        // A non-JSON decoder yields an empty title instead of failing.
        val json = decoder as? JsonDecoder ?: return ""
        val localized = LocalizedStringSerializer.deserialize(json)
        // English is the fallback when the reader's language has no text. An empty string results
        // only when neither has one.
        return localized.text(
            AccountLanguage.matchLang(ResolvedTitle.readerLang, localized.values.keys.toList()),
            "en",
        ) ?: ""
    }

    /**
     * Writes the resolved string as a plain JSON value, not the localized form it was read from.
     * Non-JSON encoders throw.
     */
    override fun serialize(encoder: Encoder, value: String) {
        (encoder as? JsonEncoder ?: throw IllegalStateException("JSON only"))
            .encodeJsonElement(JsonPrimitive(value))
    }
}
