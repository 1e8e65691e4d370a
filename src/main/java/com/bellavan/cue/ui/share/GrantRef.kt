package com.bellavan.cue.ui.share

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// A grant reference; by default it points at the current edition.
@Serializable data class GrantRef(
  @SerialName("kind") val kind: String = EDITION,
  @SerialName("value") val value: String = CURRENT_EDITION,
) {
  companion object {
    const val EDITION = "edition"
    const val CURRENT_EDITION = "current"
    /**
     * Matches the constructor defaults, so it equals GrantRef(); data-class equality compares both
     * fields.
     */
    val current = GrantRef(EDITION, CURRENT_EDITION)
  }
}
