/*
 * Draws five small status and action icons on a Compose Canvas, each from fixed coordinates on a
 * 24-unit square grid. Every icon works out a scale factor s from the canvas width and multiplies
 * each coordinate, radius and stroke width by it, so the shape fills whatever size the caller
 * gives. Callers can override size, tint and modifier, and the size is applied after the caller's
 * modifier. Height is never read, so each drawing assumes a square canvas.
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
fun CheckCircleIcon(
    size: Dp = 48.dp,
    tint: Color = CueColors.okGreen,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier = modifier.size(size)) {
        // At the default 48.dp on a density-2.0 screen, the canvas is 96 px wide, so s = 4 and the
        // disc radius is 40 px.
        val s = this.size.width / 24f
        drawCircle(color = tint, radius = 10f * s, center = Offset(12f * s, 12f * s))
        val path = Path().apply {
            // The path is an open three-point polyline with no close(), so only the check stroke
            // is drawn and no triangle edge appears.
            moveTo(7.5f * s, 12.2f * s); lineTo(11.0f * s, 15.5f * s); lineTo(16.5f * s, 8.8f * s)
        }
        // The check mark always uses CueColors.house, not tint, so a custom tint recolors only the
        // disc behind it.
        drawPath(path = path, color = CueColors.house,
            style = Stroke(width = 2f * s, cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}

@Composable
fun TriangleAlertIcon(
    size: Dp = 42.dp,
    tint: Color = CueColors.faint,
    modifier: Modifier = Modifier,
) {
    // Triangle outline + exclamation mark. Viewbox 24 source scaled to size.
    Canvas(modifier = modifier.size(size)) {
        val s = this.size.width / 24f              // scale: 24-unit grid → canvas px
        val stroke = Stroke(width = 2f * s, cap = StrokeCap.Round, join = StrokeJoin.Round)

        val path = Path().apply {
            // The vertices sit between x 2.5 and 21.5 and between y 3.5 and 20, which keeps the
            // 1-unit half stroke inside the 24-unit grid.
            moveTo(12f * s, 3.5f * s)
            lineTo(21.5f * s, 20f * s)
            lineTo(2.5f * s, 20f * s)
            close()
        }
        drawPath(path = path, color = tint, style = stroke)

        // Vertical bar stroke
        drawLine(color = tint,
            start = Offset(12f * s, 9.5f * s), end = Offset(12f * s, 14.5f * s),
            strokeWidth = 2f * s, cap = StrokeCap.Round)

        // Dot
        drawCircle(color = tint, radius = 1.1f * s, center = Offset(12f * s, 17.2f * s))
    }
}

@Composable
fun ShareIcon(
    size: Dp = 18.dp,
    tint: Color = CueColors.ivory,
    modifier: Modifier = Modifier,
) {
    // Tray with upward arrow.
    Canvas(modifier = modifier.size(size)) {
        val s = this.size.width / 24f
        val stroke = Stroke(width = 2f * s, cap = StrokeCap.Round, join = StrokeJoin.Round)

        // Tray: M7 10v9h10v-9
        val tray = Path().apply {
            // The tray is left unclosed so its top stays open. The arrow stem reaches down to y 14
            // inside the tray walls at x 7 and 17.
            moveTo(7f * s, 10f * s); lineTo(7f * s, 19f * s); lineTo(17f * s, 19f * s); lineTo(17f * s, 10f * s)
        }
        drawPath(path = tray, color = tint, style = stroke)

        // Up arrow stem: M12 4 v10
        drawLine(color = tint, start = Offset(12f * s, 4f * s), end = Offset(12f * s, 14f * s),
            strokeWidth = 2f * s, cap = StrokeCap.Round)

        // Arrow head: M9 7 12 4 15 7
        val head = Path().apply {
            // The head's apex shares (12, 4) with the top of the stem, so their round caps and
            // joins merge into a single tip.
            moveTo(9f * s, 7f * s); lineTo(12f * s, 4f * s); lineTo(15f * s, 7f * s)
        }
        drawPath(path = head, color = tint, style = stroke)
    }
}

@Composable
fun CaptionsIcon(
    size: Dp = 20.dp,
    tint: Color = CueColors.ivory,
    modifier: Modifier = Modifier,
) {
    // Speech bubble with two text lines inside.
    Canvas(modifier = modifier.size(size)) {
        val s = this.size.width / 24f
        // The thinner 1.8-unit width is shared by the bubble outline and both text lines.
        val stroke = Stroke(width = 1.8f * s, cap = StrokeCap.Round, join = StrokeJoin.Round)

        // A rounded rectangle from (3, 4) to (21, 17) with 3-unit corners drawn as cubics. Its
        // bottom edge turns down into a tail at (5, 20.5) before rising back to the lower-left
        // corner.
        val rrCountsect = Path().apply {
            moveTo(6f * s, 4f * s)
            lineTo(18f * s, 4f * s)
            cubicTo(19.7f * s, 4f * s, 21f * s, 5.3f * s, 21f * s, 7f * s)
            lineTo(21f * s, 14f * s)
            cubicTo(21f * s, 15.7f * s, 19.7f * s, 17f * s, 18f * s, 17f * s)
            lineTo(9f * s, 17f * s)
            lineTo(5f * s, 20.5f * s)
            lineTo(5f * s, 17f * s)
            cubicTo(3.9f * s, 16.7f * s, 3f * s, 15.5f * s, 3f * s, 14f * s)
            lineTo(3f * s, 7f * s)
            cubicTo(3f * s, 5.3f * s, 4.3f * s, 4f * s, 6f * s, 4f * s)
            close()
        }
        drawPath(path = rrCountsect, color = tint, style = stroke)

        // Text lines
        drawLine(color = tint,
            start = Offset(7f * s, 9f * s), end = Offset(17f * s, 9f * s),
            strokeWidth = 1.8f * s, cap = StrokeCap.Round)
        drawLine(color = tint,
            start = Offset(7f * s, 12.5f * s), end = Offset(14f * s, 12.5f * s),
            strokeWidth = 1.8f * s, cap = StrokeCap.Round)
    }
}

@Composable
fun SignalIcon(
    size: Dp = 24.dp,
    tint: Color = CueColors.dim,
    modifier: Modifier = Modifier,
) {
    // A broadcast point with two arcs on each side.
    Canvas(modifier = modifier.size(size)) {
        val s = this.size.width / 24f
        val stroke = Stroke(width = 2f * s, cap = StrokeCap.Round)
        drawCircle(color = tint, radius = 2f * s, center = Offset(12f * s, 12f * s))
        // Each radius gets a bounding square centered on (12, 12). For example, r = 9 gives
        // topLeft (3, 3)·s and side 18·s.
        for (r in listOf(5f, 9f)) {
            val topLeft = Offset((12f - r) * s, (12f - r) * s)
            val arc = androidx.compose.ui.geometry.Size(2f * r * s, 2f * r * s)
            // Compose measures angles clockwise from 3 o'clock. A start of -45 with a 90° sweep
            // traces the right-hand arc, and a start of 135 traces the mirrored left-hand arc.
            drawArc(tint, startAngle = -45f, sweepAngle = 90f, useCenter = false, topLeft = topLeft, size = arc, style = stroke)
            drawArc(tint, startAngle = 135f, sweepAngle = 90f, useCenter = false, topLeft = topLeft, size = arc, style = stroke)
        }
    }
}
