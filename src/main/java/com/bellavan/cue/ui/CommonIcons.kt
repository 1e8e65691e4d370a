/*
 * Draws small line icons with the Compose Canvas, each laid out on a 24-unit design grid so the
 * shapes scale with the requested size. Each function sizes its canvas, derives one grid unit u
 * from the drawn width, and paints strokes or fills in the tint.
 */
package com.bellavan.cue.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.bellavan.cue.ui.theme.CueColors

/** X mark: two crossing round-capped lines on a 24-unit grid. */
@Composable
fun XIcon(
    size: Dp = 18.dp,
    tint: Color = CueColors.ivory,
    modifier: Modifier = Modifier,
) = Canvas(modifier.size(size)) {
    // One grid unit in pixels, taken from width only, so a square canvas is assumed; 18.dp at
    // density 2 gives 36px and u = 1.5.
    val u = this.size.width / 24f
    val stroke = 2f * u
    drawLine(tint, Offset(6f * u, 6f * u), Offset(18f * u, 18f * u), stroke, StrokeCap.Round)
    drawLine(tint, Offset(18f * u, 6f * u), Offset(6f * u, 18f * u), stroke, StrokeCap.Round)
}

/** Globe. */
@Composable
fun GlobeIcon(
    size: Dp = 20.dp,
    tint: Color = CueColors.ivory,
    modifier: Modifier = Modifier,
) = Canvas(modifier.size(size)) {
    val u = this.size.width / 24f
    val stroke = Stroke(1.8f * u, cap = StrokeCap.Round, join = StrokeJoin.Round)
    // Radius 8 around (12,12) spans 4 to 20 on each axis, matching the equator line's endpoints.
    drawCircle(tint, 8f * u, Offset(12f * u, 12f * u), style = stroke)
    drawLine(tint, Offset(4f * u, 12f * u), Offset(20f * u, 12f * u), 1.8f * u, StrokeCap.Round)
    // An oval 8 units wide and 16 tall, centred on (12,12), forms the meridian and touches the
    // circle at y = 4 and y = 20.
    drawOval(tint, topLeft = Offset(8f * u, 4f * u), size = Size(8f * u, 16f * u), style = stroke)
}

/** Person. */
@Composable
fun PersonIcon(
    size: Dp = 16.dp,
    tint: Color = CueColors.dim,
    modifier: Modifier = Modifier,
) = Canvas(modifier.size(size)) {
    val u = this.size.width / 24f
    val stroke = Stroke(1.8f * u, cap = StrokeCap.Round, join = StrokeJoin.Round)
    // The head's bottom edge sits at y = 11.6, leaving a gap above the shoulders, which start at y
    // = 13.
    drawCircle(tint, 3.6f * u, Offset(12f * u, 8f * u), style = stroke)
    drawPath(
        Path().apply {
            moveTo(5.5f * u, 19f * u)
            // The two curves mirror each other about x = 12 and meet at (12,13); the path is left
            // open, so no line is drawn along the bottom.
            cubicTo(5.5f * u, 14.5f * u, 8.5f * u, 13f * u, 12f * u, 13f * u)
            cubicTo(15.5f * u, 13f * u, 18.5f * u, 14.5f * u, 18.5f * u, 19f * u)
        },
        tint,
        style = stroke,
    )
}

/** Play triangle. */
@Composable
fun PlayIcon(
    size: Dp = 12.dp,
    tint: Color = CueColors.prompt,
    modifier: Modifier = Modifier,
) = Canvas(modifier.size(size)) {
    val u = this.size.width / 24f
    // With no style argument the path is filled rather than stroked.
    drawPath(
        Path().apply {
            moveTo(7f * u, 5f * u)
            lineTo(19f * u, 12f * u)
            lineTo(7f * u, 19f * u)
            close()
        },
        tint,
    )
}
