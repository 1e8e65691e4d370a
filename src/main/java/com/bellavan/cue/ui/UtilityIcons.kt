/*
 * Draws four independent line icons on Compose canvases. None shares state with another. Each
 * derives its scale s from the canvas width alone, so the drawing follows the width even if a
 * modifier makes the canvas non-square.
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

// Canvas-drawn icons: the person key, copy, rotate and arrow-up icons.
// Each takes a size, a tint and a modifier, and draws its shapes scaled
// from a 24-unit grid.
@Composable
fun PersonKeyIcon(
    size: Dp = 20.dp,
    tint: Color = CueColors.dim,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier.size(size)) {
        // For example, 20.dp at a density of 2 gives a 40 px width, so s ≈ 1.67 and the stroke is
        // about 3 px.
        val s = this.size.width / 24f
        val stroke = 1.8f * s
        val style = Stroke(width = stroke, cap = StrokeCap.Round, join = StrokeJoin.Round)
        drawCircle(tint, radius = 3.2f * s, center = Offset(9.5f * s, 7.5f * s), style = style)
        val body = Path().apply {
            moveTo(4f * s, 19f * s)
            // The two curves rise from (4,19) to the shoulder peak at (9.5,12.5) and fall to
            // (15,18). The path is left open and is only stroked, never filled.
            cubicTo(4f * s, 14.5f * s, 6.5f * s, 12.5f * s, 9.5f * s, 12.5f * s)
            cubicTo(12.5f * s, 12.5f * s, 15f * s, 14.5f * s, 15f * s, 18f * s)
        }
        drawPath(body, tint, style = style)
        drawCircle(tint, radius = 2.1f * s, center = Offset(18f * s, 9f * s), style = style)
        // This shaft runs down-right from the key ring at (18,9). The next line branches a short
        // tooth off it at (20.7,11.7).
        drawLine(tint, Offset(19.5f * s, 10.5f * s), Offset(21.5f * s, 12.5f * s), stroke, StrokeCap.Round)
        drawLine(tint, Offset(20.7f * s, 11.7f * s), Offset(19.9f * s, 12.5f * s), stroke, StrokeCap.Round)
    }
}

@Composable
fun CopyIcon(
    size: Dp = 18.dp,
    tint: Color = CueColors.prompt,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier.size(size)) {
        val s = this.size.width / 24f
        val stroke = Stroke(width = 1.8f * s, cap = StrokeCap.Round, join = StrokeJoin.Round)
        val r = CornerRadius(2f * s, 2f * s)
        // The back sheet sits up and to the right of the front sheet. Both are stroked outlines,
        // so their edges cross where they overlap.
        drawRoundRect(tint, topLeft = Offset(9f * s, 4f * s), size = Size(11f * s, 13f * s), cornerRadius = r, style = stroke)
        drawRoundRect(tint, topLeft = Offset(4f * s, 8f * s), size = Size(11f * s, 12f * s), cornerRadius = r, style = stroke)
    }
}

@Composable
fun RotateIcon(
    size: Dp = 18.dp,
    tint: Color = CueColors.prompt,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier.size(size)) {
        val s = this.size.width / 24f
        val stroke = Stroke(width = 1.8f * s, cap = StrokeCap.Round, join = StrokeJoin.Round)
        // Angle 0 is at three o'clock and positive angles run clockwise. So -60 plus a 300° sweep
        // ends at -120, leaving a 60° gap at the top.
        drawArc(
            tint,
            startAngle = -60f, sweepAngle = 300f, useCenter = false,
            topLeft = Offset(5f * s, 5f * s), size = Size(14f * s, 14f * s),
            style = stroke,
        )
        // The arrowhead sits beside the arc's start point at -60°, which lies near (15.5,5.9).
        val head = Path().apply {
            moveTo(15.5f * s, 4f * s); lineTo(17.5f * s, 7.5f * s); lineTo(13.5f * s, 8f * s)
        }
        drawPath(head, tint, style = stroke)
    }
}

@Composable
fun ArrowUpIcon(
    size: Dp = 20.dp,
    tint: Color = CueColors.house,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier.size(size)) {
        val s = this.size.width / 24f
        val stroke = 2.2f * s
        val style = Stroke(width = stroke, cap = StrokeCap.Round, join = StrokeJoin.Round)
        drawLine(tint, Offset(12f * s, 5.5f * s), Offset(12f * s, 18.5f * s), stroke, StrokeCap.Round)
        val chevron = Path().apply {
            // The chevron's apex at (12,5.5) coincides with the top of the shaft, so the two
            // strokes meet in one point.
            moveTo(6.5f * s, 11f * s); lineTo(12f * s, 5.5f * s); lineTo(17.5f * s, 11f * s)
        }
        drawPath(chevron, tint, style = style)
    }
}
