/*
 * Holds the questions sheet's button labels as composable lambdas, each stored once in this object
 * and each drawing one string resource as Text in a CueColors tint. The RowScope receiver matches
 * the content slot of a Material 3 button.
 */
package com.bellavan.cue.ui.present

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp

import com.bellavan.cue.R
import com.bellavan.cue.ui.theme.CueColors

/**
 * Lambda singletons used by `QuestionsSheet.kt`: the sheet's "Done" button label and the
 * "Answered"/"Dismiss" button labels.
 */
internal object QuestionsSheetParts {
  /**
   * Keeps the default text size, unlike the two row-action labels below.
   */
  internal val doneLabel: @Composable() (RowScope.() -> Unit) = @Composable() {
      Text(text = stringResource(R.string.common_done), color = CueColors.prompt) }

  /**
   * Shares the 13sp size with dismissLabel; the two differ only in tint, prompt here and dim
   * there, which sets the answered action apart.
   */
  internal val markAnsweredLabel: @Composable() (RowScope.() -> Unit) = @Composable() {
    Text(
        text = stringResource(R.string.present_questions_mark_answered),
        color = CueColors.prompt,
        fontSize = 13.sp,
    )}

  internal val dismissLabel: @Composable() (RowScope.() -> Unit) = @Composable() {
    Text(
        text = stringResource(R.string.common_dismiss),
        color = CueColors.dim,
        fontSize = 13.sp,
    )
  }
}
