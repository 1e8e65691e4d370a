/*
 * Gives a Modifier the card look: a stage-coloured rounded fill with a thin, faded border.
 */
package com.bellavan.cue.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Background precedes border in the chain, so the 0.5 dp outline draws over the fill's edge; both
 * use the same cornerRadius, 14 dp by default.
 */
fun Modifier.cardSurface(cornerRadius: Dp = 14.dp): Modifier =
    this
        .background(CueColors.stage, RoundedCornerShape(cornerRadius))
        .border(0.5.dp, CueColors.faint.copy(alpha = 0.35f), RoundedCornerShape(cornerRadius))
