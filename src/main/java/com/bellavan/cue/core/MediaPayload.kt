package com.bellavan.cue.core

import kotlinx.serialization.Serializable

/**
 * Decoded `media` block: names the broadcaster for the rendered source.
 */
@Serializable
internal data class MediaPayload(val broadcaster: String? = null)
