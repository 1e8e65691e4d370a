package com.bellavan.cue.core

import java.time.Instant

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * A `deck:media-urls` answer: the media urls the host resolved for a tier.
 *
 * @property tier the tier this answer delivers
 * @property urls media key to url
 * @property expiresAt the host's ISO `expiresAt` verbatim — what [envelope] re-emits
 * @property expiresAtMs [expiresAt] parsed to epoch millis; null when absent or unparseable
 */
data class DeckMediaUrls(
    val tier: String,
    val urls: Map<String, String>,
    val expiresAt: String? = null,
    val expiresAtMs: Long? = null,
) {
    /** The `deck:media-urls` envelope for this answer. */
    fun envelope(): String =
        buildJsonObject {
            put("type", "deck:media-urls")
            put("tier", tier)
            put("urls", buildJsonObject { urls.forEach { (key, url) -> put(key, url) } })
            // The raw text is re-emitted even when it did not parse to epoch millis.
            expiresAt?.let { put("expiresAt", it) }
        }.toString()

    companion object {

        /**
         * Decode a media-urls [body]. Only string entries of `urls` are kept; the body's
         * string `tier` wins over [askedTier]. Null when the body is malformed or has no
         * `urls` object.
         */
        fun parse(
            body: String,
            askedTier: String,
        ): DeckMediaUrls? =
            try {
                // Malformed JSON or a non-object top level throws, and the outer catch returns
                // null.
                val json = Json.parseToJsonElement(body).jsonObject
                (json["urls"] as? JsonObject)?.let { map ->
                    val urls = map.mapNotNull { (key, value) -> (value as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content?.let { key to it } }.toMap()
                    // A tier that is an object or array makes jsonPrimitive throw, so the whole
                    // body parses to null. A null or non-string primitive falls back to askedTier.
                    val tier = json["tier"]?.jsonPrimitive?.takeIf(JsonPrimitive::isString)?.content ?: askedTier
                    // The same rules apply here. A non-string primitive means no expiry, while an
                    // object or array rejects the whole body.
                    val expiresAt = json["expiresAt"]?.jsonPrimitive?.takeIf(JsonPrimitive::isString)?.content
                    DeckMediaUrls(
                        tier = tier,
                        urls = urls,
                        expiresAt = expiresAt,
                        expiresAtMs = expiresAt?.let {
                            try {
                                // Any text Instant.parse rejects leaves expiresAtMs null, so
                                // DeckMediaResponder treats the map as always fresh. expiresAt
                                // keeps the raw text.
                                Instant.parse(it).toEpochMilli()
                            } catch (_: Exception) {
                                null
                            }
                        },
                    )
                }
            } catch (_: Exception) {
                null
            }
    }
}
