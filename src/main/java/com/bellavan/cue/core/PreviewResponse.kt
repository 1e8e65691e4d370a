/*
 * Serializable response whose optional preview URL defaults to null when omitted.
 */
package com.bellavan.cue.core

import kotlinx.serialization.Serializable

@Serializable
data class PreviewResponse(val previewUrl: String? = null)
