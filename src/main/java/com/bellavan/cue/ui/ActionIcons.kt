/*
 * Draws four small action icons as Compose Canvas composables: pause bars, a crossed-out eye,
 * three dots and a plus sign. Each one takes a size, a tint that defaults to a CueColors value,
 * and a modifier, and shares no state with the others. Only the canvas width sets the scale.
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

// Each icon is a sized Canvas drawn from the icon's own geometry, scaled from a 24-unit grid.

@Composable
fun PauseIcon(size: Dp = 12.dp, tint: Color = CueColors.prompt, modifier: Modifier = Modifier) = Canvas(modifier.size(size)) {
    // At the default 12.dp, one grid unit is 0.5dp, so each bar is 2dp wide and 7dp tall, with a
    // 1dp gap between them (x 11 to 13).
    val s = this.size.width / 24f
    drawRect(tint, Offset(7 * s, 5 * s), Size(4 * s, 14 * s))
    drawRect(tint, Offset(13 * s, 5 * s), Size(4 * s, 14 * s))
}

@Composable
fun EyeSlashIcon(size: Dp = 24.dp, tint: Color = CueColors.faint, modifier: Modifier = Modifier) = Canvas(modifier.size(size)) {
    // The stroke width scales with the grid too, so it is 1.8dp at the default 24.dp.
    val s = this.size.width / 24f; val sw = 1.8f * s
    val stroke = Stroke(sw, cap = StrokeCap.Round, join = StrokeJoin.Round)
    val eye = Path().apply {
        moveTo(3 * s, 12 * s)
        // The two curves run from (3,12) to (21,12) and back, with control points mirrored about
        // y=12, which closes an almond outline.
        cubicTo(6 * s, 6.5f * s, 18 * s, 6.5f * s, 21 * s, 12 * s)
        cubicTo(18 * s, 17.5f * s, 6 * s, 17.5f * s, 3 * s, 12 * s)
        close()
    }
    drawPath(eye, tint, style = stroke)
    drawCircle(tint, 3 * s, Offset(12 * s, 12 * s), style = stroke)
    drawLine(tint, Offset(4 * s, 4 * s), Offset(20 * s, 20 * s), strokeWidth = sw, cap = StrokeCap.Round)
}

@Composable
fun EllipsisIcon(size: Dp = 22.dp, tint: Color = CueColors.ivory, modifier: Modifier = Modifier) = Canvas(modifier.size(size)) {
    val s = this.size.width / 24f
    // The dots have a radius of 1.7 units and are 6 units apart, which leaves 2.6 units between
    // them.
    val r = 1.7f * s
    drawCircle(tint, r, Offset(6 * s, 12 * s))
    drawCircle(tint, r, Offset(12 * s, 12 * s))
    drawCircle(tint, r, Offset(18 * s, 12 * s))
}

@Composable
fun PlusIcon(size: Dp = 22.dp, tint: Color = CueColors.ivory, modifier: Modifier = Modifier) = Canvas(modifier.size(size)) {
    val s = this.size.width / 24f
    // The round caps add half the stroke to each end, so each arm reaches from 4 to 20 units.
    drawLine(tint, Offset(12 * s, 5 * s), Offset(12 * s, 19 * s), strokeWidth = 2 * s, cap = StrokeCap.Round)
    drawLine(tint, Offset(5 * s, 12 * s), Offset(19 * s, 12 * s), strokeWidth = 2 * s, cap = StrokeCap.Round)
}
