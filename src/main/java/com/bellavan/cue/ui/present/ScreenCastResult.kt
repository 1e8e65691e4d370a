/*
 * Serializable data record describing the result of a screen cast.
 */
package com.bellavan.cue.ui.present

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that omits any key.
 */
@Serializable
data class ScreenCastResult(
  val screenId: String = "",
  val ok: Boolean = false,
  val roomId: String? = null,
  val status: Int = 0,
  val code: String? = null,
  val error: String? = null,
  val presenterName: String? = null,
)
