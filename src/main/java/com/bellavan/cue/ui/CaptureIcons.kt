/*
 * Draws a microphone, a video camera and a QR code as outline icons on a Compose Canvas. Each
 * composable sizes a square canvas and maps a 24-unit design grid onto it through a scale factor
 * s, so every coordinate is written in grid units times s. Shapes are stroked with round caps and
 * joins, and only the QR dots are filled. The functions share no state.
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

@Composable
fun MicIcon(
    size: Dp = 20.dp,
    tint: Color = CueColors.ivory,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier = modifier.size(size)) {
        // Only the width sets the scale, and y values reuse it, which assumes the square canvas
        // that size(size) requests; a 40px-wide canvas gives s ≈ 1.67px per unit.
        val s = this.size.width / 24f
        val sw = 1.9f * s
        val stroke = Stroke(width = sw, cap = StrokeCap.Round, join = StrokeJoin.Round)
        // capsule
        drawRoundRect(
            color = tint,
            topLeft = Offset(9f * s, 3f * s),
            size = Size(6f * s, 11f * s),
            cornerRadius = CornerRadius(3f * s),
            style = stroke,
        )
        // cradle arc + stem
        val arc = Path().apply {
            // The two cubics form a U from (5.5, 11.5) down to (12, 18) and back up to (18.5,
            // 11.5), mirrored about x = 12, and the stem starts at that bottom point.
            moveTo(5.5f * s, 11.5f * s)
            cubicTo(5.5f * s, 15.5f * s, 8.4f * s, 18f * s, 12f * s, 18f * s)
            cubicTo(15.6f * s, 18f * s, 18.5f * s, 15.5f * s, 18.5f * s, 11.5f * s)
        }
        drawPath(arc, tint, style = stroke)
        drawLine(tint, Offset(12f * s, 18f * s), Offset(12f * s, 21f * s), strokeWidth = sw, cap = StrokeCap.Round)
    }
}

@Composable
fun VideoIcon(
    size: Dp = 20.dp,
    tint: Color = CueColors.ivory,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier = modifier.size(size)) {
        val s = this.size.width / 24f
        val stroke = Stroke(width = 1.9f * s, cap = StrokeCap.Round, join = StrokeJoin.Round)
        drawRoundRect(
            color = tint,
            topLeft = Offset(3f * s, 7f * s),
            size = Size(12f * s, 10f * s),
            cornerRadius = CornerRadius(2.5f * s),
            style = stroke,
        )
        // The wedge starts at the body's right edge (3 + 12 = 15) and widens from 3 to 9 units
        // tall at x = 21, centred on y = 12 like the body.
        val tri = Path().apply {
            moveTo(15f * s, 10.5f * s)
            lineTo(21f * s, 7.5f * s)
            lineTo(21f * s, 16.5f * s)
            lineTo(15f * s, 13.5f * s)
            close()
        }
        drawPath(tri, tint, style = stroke)
    }
}

@Composable
fun QrIcon(
    size: Dp = 22.dp,
    tint: Color = CueColors.ivory,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier = modifier.size(size)) {
        val s = this.size.width / 24f
        val stroke = Stroke(width = 1.8f * s, cap = StrokeCap.Round, join = StrokeJoin.Round)
        // The 7-unit squares sit at 3–10 and 14–21, leaving a 4-unit gap and 3-unit margins.
        val sq = 7f * s
        val r = 1.5f * s
        drawRoundRect(tint, Offset(3f * s, 3f * s), Size(sq, sq), CornerRadius(r), style = stroke)
        drawRoundRect(tint, Offset(14f * s, 3f * s), Size(sq, sq), CornerRadius(r), style = stroke)
        drawRoundRect(tint, Offset(3f * s, 14f * s), Size(sq, sq), CornerRadius(r), style = stroke)
        // dots
        drawRect(tint, Offset(14f * s, 14f * s), Size(3f * s, 3f * s))
        // The 3-unit dots at 14 and 18 tile the lower-right 14–21 span as a 2x2 grid with 1-unit
        // gaps.
        drawRect(tint, Offset(18f * s, 18f * s), Size(3f * s, 3f * s))
        drawRect(tint, Offset(18f * s, 14f * s), Size(3f * s, 3f * s))
        drawRect(tint, Offset(14f * s, 18f * s), Size(3f * s, 3f * s))
    }
}
