package com.bellavan.cue.ui.theme

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The cue mark: camera rectangle with ivory outline and tally-red recording dot.
    No fill, no gradient. Default size is 108 dp. */
@Composable
fun CueMark(
    size: Dp = 108.dp,
    modifier: Modifier = Modifier,
) {
    // Screen readers announce the mark as "cue"; size(size) keeps the canvas square, so width-only
    // scaling fits both axes.
    Canvas(
        modifier = modifier
            .size(size)
            .semantics { contentDescription = "cue" }
    ) {
        // One unit of the 24-unit grid in pixels; at 108 px wide this is 4.5, so the stroke is 9
        // px and the dot radius 13.5 px.
        val scale = this.size.width / 24f
        // Camera rectangle: x=2.5, y=4.5, w=19, h=15, rx=3.5 (24-grid), stroke-width 2, no fill
        drawRoundRect(
            color = CueColors.ivory,
            topLeft = Offset(2.5f * scale, 4.5f * scale),
            size = Size(19f * scale, 15f * scale),
            cornerRadius = CornerRadius(3.5f * scale, 3.5f * scale),
            style = Stroke(
                width = 2f * scale,
                cap = StrokeCap.Round,
                join = StrokeJoin.Round,
            ),
        )
        // Recording dot: filled circle at (12, 16), r=3
        drawCircle(
            color = CueColors.tally,
            center = Offset(12f * scale, 16f * scale),
            radius = 3f * scale,
        )
    }
}
