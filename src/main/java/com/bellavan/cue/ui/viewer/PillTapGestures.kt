package com.bellavan.cue.ui.viewer

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * The pill's tap handler: opens the sheet.
 *
 * A class rather than a trailing `pointerInput(Unit) { … }` lambda, like [PillDragGestures].
 */
internal class PillTapGestures(
    private val sheetOpen: MutableState<Boolean>,
    private val chromeActivity: MutableIntState,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
      // Each tap opens the sheet and also bumps chromeActivity, just as a drag start does in
      // PillDragGestures.
      detectTapGestures(
        onTap = {
          sheetOpen.value = true
          chromeActivity.intValue += 1
        },
      )
    }
}
