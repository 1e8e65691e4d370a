package com.bellavan.cue.ui.present

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.bellavan.cue.R
import com.bellavan.cue.ui.ChevronLeftIcon
import com.bellavan.cue.ui.ChevronRightIcon
import com.bellavan.cue.ui.MicIcon
import com.bellavan.cue.ui.RotateIcon
import com.bellavan.cue.ui.VideoIcon
import com.bellavan.cue.ui.theme.CueColors

/**
 * Lambda singletons used by PresentView: small icons, a progress spinner, button labels
 * and the overflow menu's row labels.
 */
internal object PresentViewParts {
  // region PresentView private sub-views and menus
  //
  // Small progress spinner in the dim tint.
  internal val smallSpinner: @Composable() (() -> Unit) = @Composable() {
    // At 14dp with a 1.5dp stroke, the spinner matches the 14dp rotate and video icons in this
    // object.
    CircularProgressIndicator(
        modifier = Modifier.size(14.dp),
        color = CueColors.dim,
        strokeWidth = 1.5.dp,
    )}

  /**
   * The tint is fixed to prompt, unlike the 15dp mic and video slots below, which take theirs from
   * the caller.
   */
  internal val retryIcon: @Composable() (() -> Unit) = @Composable() {
      RotateIcon(size = 14.dp, tint = CueColors.prompt) }

  internal val startVideoIcon: @Composable() (() -> Unit) = @Composable() {
      VideoIcon(size = 14.dp, tint = CueColors.prompt) }

  /**
   * With no color given, this text takes the content colour of whatever button wraps it.
   */
  internal val captionsNotNowLabel: @Composable() (RowScope.() -> Unit) = @Composable() {
    Text(text = stringResource(R.string.present_captions_not_now))
  }

  // Chevrons at 28dp in the ivory tint.
  internal val nextIcon: @Composable() (() -> Unit) = @Composable() {
      // Both chevrons share 28dp and ivory, so a size or tint change here should also be made to
      // the left one.
      ChevronRightIcon(
          size = 28.dp,
          tint = CueColors.ivory)
  }

  internal val previousIcon: @Composable() (() -> Unit) = @Composable() {
      ChevronLeftIcon(
          size = 28.dp,
          tint = CueColors.ivory)
  }

  // The mic/video icons take their tint from the caller, so they're `(Color) -> Unit` slots.
  internal val videoIcon: @Composable() ((Color) -> Unit) = @Composable { tint: Color ->
      VideoIcon(size = 15.dp,
          tint =
          tint)
  }

  /**
   * This stays at 15dp like the video slot above, which is one dp larger than the fixed-tint 14dp
   * icons.
   */
  internal val micIcon: @Composable() ((Color) -> Unit) = @Composable { tint: Color ->
      MicIcon(size = 15.dp, tint = tint) }

  // The overflow menu's row labels.
  internal val resetTimerLabel: @Composable() (() -> Unit) = @Composable() {
      // The menu labels set no colour, so they follow the surrounding menu's content colour.
      Text(text = stringResource(R.string.present_menu_reset_timer)) }

  internal val shareAudienceLinkLabel: @Composable() (() -> Unit) = @Composable() {
      Text(text = stringResource(R.string.present_menu_share_audience_link)) }

  internal val joinQrLabel: @Composable() (() -> Unit) = @Composable() {
      Text(text = stringResource(R.string.present_menu_join_qr_phone)) }

  /**
   * In this file Cancel is tinted prompt, while ScreensSheet's Cancel uses dim.
   */
  internal val cancelLabel: @Composable() (RowScope.() -> Unit) = @Composable() {
      Text(text = stringResource(R.string.common_cancel), color = CueColors.prompt) }
  // endregion
}
