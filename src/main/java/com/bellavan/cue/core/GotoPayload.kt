/*
 * Serializable slide and step position, both zero by default, with optional nullable seq and
 * participant.
 */
package com.bellavan.cue.core

import kotlinx.serialization.Serializable

@Serializable
internal data class GotoPayload(
    val slideIndex: Int = 0,
    val stepIndex: Int = 0,
    val seq: Long? = null,
    val participant: String? = null,
)
