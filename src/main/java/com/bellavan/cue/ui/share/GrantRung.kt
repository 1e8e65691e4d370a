package com.bellavan.cue.ui.share

import androidx.annotation.StringRes
import com.bellavan.cue.R

enum class GrantRung(
  val wire: String,
  @StringRes val label: Int,
  val caps: GrantCaps,
) {
  VIEWER("viewer", R.string.share_rung_viewer, GrantCaps(true, false, false, false)),
  PRESENTER("presenter", R.string.share_rung_presenter, GrantCaps(true, true, false, false)),
  /**
   * Sends "remix", but fromReasonWire also maps "fork" to this rung.
   */
  REMIX("remix", R.string.share_rung_fork, GrantCaps(true, true, true, false)),
  COEDITOR("coeditor", R.string.share_rung_coeditor, GrantCaps(true, true, true, true));

  val presents: Boolean get() = caps.canPresent

  companion object {
    // Derive the rung from the caps; the highest capability wins.
    fun of(canPresent: Boolean, canFork: Boolean, canEdit: Boolean): GrantRung = when {
      // Order matters: edit is checked first, so (false, false, true) yields COEDITOR even though
      // present and fork are unset.
      canEdit -> COEDITOR
      canFork -> REMIX
      canPresent -> PRESENTER
      else -> VIEWER
    }

    // Accepts both "fork" and "remix" for REMIX; anything else is
    // unknown (null).
    fun fromReasonWire(wire: String?): GrantRung? = when (wire) {
      "viewer" -> VIEWER
      "presenter" -> PRESENTER
      "fork", "remix" -> REMIX
      "coeditor" -> COEDITOR
      else -> null
    }
  }
}
