package com.bellavan.cue.ui.present

import kotlinx.serialization.Serializable

/** Request body that assigns a label to a screen. */
@Serializable
data class ScreenLabelRequest(
  val screenId: String,
  val label: String,
)
