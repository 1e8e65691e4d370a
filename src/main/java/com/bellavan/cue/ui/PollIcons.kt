/*
 * Draws two small line icons, an hourglass and a rising three-bar chart, on a square Compose
 * canvas. Every coordinate is written on a 24-unit grid and multiplied by one grid unit, so the
 * shapes scale with the requested size and paint in the given tint.
 */
package com.bellavan.cue.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.bellavan.cue.ui.theme.CueColors

@Composable
fun HourglassIcon(size: Dp = 20.dp, tint: Color = CueColors.house, modifier: Modifier = Modifier) {
    Canvas(modifier.size(size)) {
        // one unit of a 24x24 design grid
        val w = this.size.width / 24f
        // The stroke is two grid units wide; at the default 20.dp, one unit is about 0.83dp, so
        // lines are about 1.67dp thick.
        val sw = w * 2f
        val st = Stroke(width = sw, cap = StrokeCap.Round, join = StrokeJoin.Round)
        drawLine(tint, Offset(w * 6f, w * 4.5f), Offset(w * 18f, w * 4.5f),
            strokeWidth = sw, cap = StrokeCap.Round)
        drawLine(tint, Offset(w * 6f, w * 19.5f), Offset(w * 18f, w * 19.5f),
            strokeWidth = sw, cap = StrokeCap.Round)
        // The path holds two triangles meeting at the centre (12, 12), and their bases sit half a
        // unit inside each end of the caps.
        val p = Path().apply {
            moveTo(w * 6.5f, w * 4.5f); lineTo(w * 17.5f, w * 4.5f)
            lineTo(w * 12f, w * 12f); close()
            moveTo(w * 6.5f, w * 19.5f); lineTo(w * 17.5f, w * 19.5f)
            lineTo(w * 12f, w * 12f); close()
        }
        drawPath(p, tint, style = st)
    }
}

@Composable
fun BarChartIcon(size: Dp = 20.dp, tint: Color = CueColors.ivory, modifier: Modifier = Modifier) {
    Canvas(modifier.size(size)) {
        // one unit of a 24x24 design grid
        val w = this.size.width / 24f
        // Round caps reach half the stroke (1.7 units) past each end, so the bars visually run
        // down to about y = 20.7.
        val sw = w * 3.4f
        // (x, top y) of each bar; all bars end at y = 19
        listOf(6f to 16f, 12f to 11f, 18f to 6.5f).forEach { (x, y) ->
            drawLine(tint, Offset(w * x, w * y), Offset(w * x, w * 19f),
                strokeWidth = sw, cap = StrokeCap.Round)
        }
    }
}
