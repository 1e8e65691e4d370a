/*
 * Holds one serializable record made of six boolean flags and two optional strings.
 */
package com.bellavan.cue.ui.share

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that leaves out any
 * field, giving null or false instead.
 */
@Serializable
data class GrantReasonView(
    val rung: String? = null,
    val canComment: Boolean = false,
    val canPresent: Boolean = false,
    val canFork: Boolean = false,
    val canEdit: Boolean = false,
    val history: Boolean = false,
    val hideNotes: Boolean = false,
    val presentUntil: String? = null,
)
