/*
 * Serializable grant reasons for an email: an optional direct reason plus any group reasons.
 */
package com.bellavan.cue.ui.share

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent JSON keys decode as empty or null.
 */
@Serializable data class GrantReasons(
  @SerialName("email") val email: String = "",
  @SerialName("direct") val direct: GrantReasonView? = null,
  @SerialName("groups") val groups: List<GrantGroupReason> = emptyList(),
)
