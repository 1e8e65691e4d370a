/*
 * Serializable progress entry; every field has a default, so absent keys decode to an empty info
 * event.
 */
package com.bellavan.cue.ui.author

import kotlinx.serialization.Serializable

@Serializable
data class ProgressEvent(
    val id: Int = 0,
    val kind: String = "info",
    val text: String = "",
    val at: String? = null,
)
