/*
 * Decodes an app-config payload; both fields default to null, so absent keys still decode.
 */
package com.bellavan.cue.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
internal data class AppConfigResponse(
    val roomOrigin: String? = null,
    val captionLanguages: JsonElement? = null,
)
