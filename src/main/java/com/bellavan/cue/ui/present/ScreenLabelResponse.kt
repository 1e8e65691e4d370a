package com.bellavan.cue.ui.present

import kotlinx.serialization.Serializable

/**
 * Response body for [ScreenLabelRequest].
 * All fields are optional and defaulted, so a response that omits any of them
 * still decodes.
 */
@Serializable
data class ScreenLabelResponse(
  val screenId: String = "",
  val label: String? = null,
  val displayName: String? = null,
  val duplicate: Boolean = false,
)
