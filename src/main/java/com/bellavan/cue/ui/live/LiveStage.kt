package com.bellavan.cue.ui.live

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * Non-flow state of the live stage and its handlers, bundled into a single
 * parameter. It defines no equality of its own.
 */
class LiveStage(
    val captionRows: Int,
    val presence: Int,
    val detached: Boolean,
    val onBackToLive: () -> Unit,
    val rowsSetting: CaptionRowsSetting,
    val onRowsSetting: (CaptionRowsSetting) -> Unit,
    val captionMenu: @Composable (ColumnScope, () -> Unit) -> Unit,
)
