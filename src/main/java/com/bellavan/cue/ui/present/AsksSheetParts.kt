package com.bellavan.cue.ui.present

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.bellavan.cue.R
import com.bellavan.cue.ui.theme.CueColors

/**
 * Lambda singletons used by the AsksSheet: the discard dialog's title, body and buttons,
 * and the sheet's "Done" button.
 */
internal object AsksSheetParts {
  /** Label of the discard dialog's keep button. */
  internal val keepLabel: @Composable() (RowScope.() -> Unit) =
      @Composable() { Text(text = stringResource(R.string.present_ask_discard_keep), color =
      CueColors.prompt) }

  /** Label of the discard dialog's discard button. */
  internal val discardLabel: @Composable() (RowScope.() -> Unit) =
      @Composable() { Text(text = stringResource(R.string.present_ask_discard), color =
      CueColors.tally) }

  /** Discard dialog title. */
  internal val discardTitle: @Composable() (() -> Unit) = @Composable() {
      // The title and body set no font size, so only their colours tell them apart: ivory for the
      // title, dim for the body.
      Text(text = stringResource(R.string.present_ask_discard_title), color = CueColors.ivory) }

  /** Discard dialog body. */
  internal val discardBody: @Composable() (() -> Unit) = @Composable() {
      Text(text = stringResource(R.string.present_ask_discard_body), color = CueColors.dim) }

  /** Label of the AsksSheet's "Done" button. */
  internal val doneLabel: @Composable() (RowScope.() -> Unit) = @Composable() {
      // This uses the same common_done string and prompt tint as the QuestionsSheet's Done label,
      // so changing that string changes both.
      Text(text = stringResource(R.string.common_done), color = CueColors.prompt) }
}
