/*
 * Serializable payload with an optional ended flag, which is null when the field is missing.
 */
package com.bellavan.cue.core

import kotlinx.serialization.Serializable

@Serializable
internal data class EndedPayload(val ended: Boolean? = null)
