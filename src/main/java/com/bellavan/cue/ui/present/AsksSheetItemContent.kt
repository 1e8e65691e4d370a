/*
 * Renders one lazy-list row by looking up the ask string at the given index and passing it to
 * AskRow.
 */
package com.bellavan.cue.ui.present

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class AsksSheetItemContent(
  private val items: List<String>,
  private val model: PresentModel,
  private val confirmDiscard: MutableState<String?>,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    val ask = items[index]
    // The callback given to AskRow is remembered per ask, and calling it writes that ask into
    // confirmDiscard.
    AskRow(
      model,
      ask,
      remember(ask) { { confirmDiscard.value = ask } },
    )
  }
}
