/*
 * Holds a serializable extended flag and an optional URL; when a field is absent during decoding,
 * it falls back to false or null.
 */
package com.bellavan.cue.core

import kotlinx.serialization.Serializable

@Serializable
data class ArtifactUrlResponse(val extended: Boolean = false, val url: String? = null)
