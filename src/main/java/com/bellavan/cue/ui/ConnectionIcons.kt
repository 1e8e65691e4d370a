/*
 * Draws three small outline icons (a TV, a check mark and a link) straight onto a Compose Canvas.
 * The Canvas is sized by the `size` parameter. Each icon's shapes are placed on a 24-unit grid
 * that is scaled to the canvas's actual pixel width. The tint and size defaults differ per icon,
 * and the colour defaults come from CueColors.
 */
package com.bellavan.cue.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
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

@Composable fun TvIcon(size: Dp = 20.dp, tint: Color = CueColors.ivory, modifier: Modifier = Modifier) {
    Canvas(modifier.size(size)) {
        // One grid unit in pixels. A 48px-wide canvas gives s = 2, so the 1.9-unit stroke below
        // draws 3.8px wide.
        val s = this.size.width / 24f
        val stroke = Stroke(width = 1.9f * s, cap = StrokeCap.Round, join = StrokeJoin.Round)
        // The screen spans x 3..21 and y 4.5..16.5, so the stand below starts at its bottom edge
        // (16.5) and ends on the base at 20.
        drawRoundRect(tint, topLeft = Offset(3f * s, 4.5f * s), size = Size(18f * s, 12f * s),
            cornerRadius = CornerRadius(2.5f * s), style = stroke)
        drawLine(tint, Offset(8.5f * s, 20f * s), Offset(15.5f * s, 20f * s), 1.9f * s, StrokeCap.Round)
        drawLine(tint, Offset(12f * s, 16.5f * s), Offset(12f * s, 20f * s), 1.9f * s, StrokeCap.Round)
    }
}

@Composable fun CheckIcon(size: Dp = 18.dp, tint: Color = CueColors.prompt, modifier: Modifier = Modifier) {
    Canvas(modifier.size(size)) {
        val s = this.size.width / 24f
        // A single open polyline: a short stroke down-right, then a long one up-right to form the
        // tick.
        val p = Path().apply {
            moveTo(5f * s, 12.5f * s)
            lineTo(10f * s, 17.5f * s)
            lineTo(19f * s, 6.5f * s)
        }
        drawPath(p, tint, style = Stroke(width = 2f * s, cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}

@Composable fun LinkIcon(size: Dp = 20.dp, tint: Color = CueColors.dim, modifier: Modifier = Modifier) {
    // two rounded links joined by a horizontal bar
    Canvas(modifier.size(size)) {
        val s = this.size.width / 24f
        val stroke = Stroke(width = 1.9f * s, cap = StrokeCap.Round, join = StrokeJoin.Round)
        // The corner radius of 3 is half the height of 6, so each link's ends are fully rounded.
        // The two links overlap between x 11.5 and 12.5.
        drawRoundRect(tint, topLeft = Offset(3.5f * s, 9f * s), size = Size(9f * s, 6f * s),
            cornerRadius = CornerRadius(3f * s), style = stroke)
        drawRoundRect(tint, topLeft = Offset(11.5f * s, 9f * s), size = Size(9f * s, 6f * s),
            cornerRadius = CornerRadius(3f * s), style = stroke)
        // y = 12 is the links' vertical centre (9 + 6/2).
        drawLine(tint, Offset(9f * s, 12f * s), Offset(15f * s, 12f * s), 1.9f * s, StrokeCap.Round)
    }
}
