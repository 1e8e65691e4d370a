/*
 * Serializable payload with an optional reason string, which is null when the field is missing.
 */
package com.bellavan.cue.core

import kotlinx.serialization.Serializable

@Serializable
internal data class EvictedPayload(val reason: String? = null)
