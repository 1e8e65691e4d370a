package com.bellavan.cue.ui.present

import kotlinx.serialization.Serializable

/** Acknowledgement for a posted caption segment, optionally carrying a reading. */
@Serializable
data class CaptionReadingAck(
    val reading: CaptionReading? = null,
)
