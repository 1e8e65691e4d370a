/*
 * Serializable job outcome holding an optional preview URL and an optional error message.
 */
package com.bellavan.cue.ui.author

import kotlinx.serialization.Serializable

/**
 * Both fields default to null, so absent keys decode as null.
 */
@Serializable data class JobResult(val previewUrl: String? = null, val error: String? = null)
