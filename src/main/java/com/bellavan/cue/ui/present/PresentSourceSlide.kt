package com.bellavan.cue.ui.present

import kotlinx.serialization.Serializable

/**
 * Which source-deck slide the viewer is showing; defaults to -1.
 */
@Serializable
data class PresentSourceSlide(val sourceIndex: Int = -1)
