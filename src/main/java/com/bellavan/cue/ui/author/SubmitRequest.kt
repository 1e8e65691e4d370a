/*
 * Serializable submission payload; no field has a default, so decoding needs every key present.
 */
package com.bellavan.cue.ui.author

import kotlinx.serialization.Serializable

@Serializable
data class SubmitRequest(
    val title: String,
    val files: Map<String, String>,
    val message: String,
)
