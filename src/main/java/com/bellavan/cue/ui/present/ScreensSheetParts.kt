/*
 * Holds the screens sheet's button labels as composable lambdas, each stored once in this object
 * and each drawing one string resource as Text. All of them take RowScope as receiver, so they fit
 * a Material 3 button's content slot.
 */
package com.bellavan.cue.ui.present

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.bellavan.cue.R
import com.bellavan.cue.ui.theme.CueColors

/**
 * Lambda singletons used by `ScreensSheet.kt`: the "Open screens", "Scan again", "Retry"
 * and Cancel button labels.
 */
internal object ScreensSheetParts {
  internal val scanAgainLabel: @Composable() (RowScope.() -> Unit) = @Composable() {
      Text(text = stringResource(R.string.present_screens_scan_again), color = CueColors.prompt) }

  /**
   * Cancel alone uses the dim tint; the other three labels use prompt, so the back-out action
   * reads as secondary.
   */
  internal val cancelLabel: @Composable() (RowScope.() -> Unit) = @Composable() {
      Text(text = stringResource(R.string.common_cancel), color = CueColors.dim) }

  internal val retryLabel: @Composable() (RowScope.() -> Unit) = @Composable() {
      Text(text = stringResource(R.string.common_retry), color = CueColors.prompt) }

  /**
   * Uses the default text size, as do the other labels in this object.
   */
  internal val openScreensLabel: @Composable() (RowScope.() -> Unit) = @Composable() {
      Text(text = stringResource(R.string.present_screens_open_screens), color = CueColors.prompt)
  }
}
