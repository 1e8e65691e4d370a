/*
 * Draws small line icons as Compose Canvas composables: left, right and down chevrons and a gear.
 * Each icon divides the canvas width by 24 to get a scale factor and multiplies every grid
 * coordinate and stroke width by it, so the glyph keeps its proportions at any requested size.
 * Only the left and right chevrons draw through the mirroring helper. No state is shared between
 * the icons.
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
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.bellavan.cue.ui.theme.CueColors
import kotlin.math.cos
import kotlin.math.sin

/**
 * Round-stroke glyphs drawn on a 24-unit grid scaled to the requested size.
 * The left and right chevrons mirror horizontally in RTL layouts.
 */

// Flips the drawing horizontally around the center when the layout is right-to-left.
private inline fun DrawScope.mirroredInRtl(block: DrawScope.() -> Unit) {
    if (layoutDirection == LayoutDirection.Rtl) {
        // Scaling x by -1 around the center maps grid x to 24 - x, so the left chevron's tip at x
        // 8 lands at 16, where the right chevron's tip sits.
        withTransform({ scale(scaleX = -1f, scaleY = 1f, pivot = center) }, block)
    } else {
        block()
    }
}

@Composable
fun ChevronLeftIcon(size: Dp = 20.dp, tint: Color = CueColors.ivory, modifier: Modifier = Modifier) {
    Canvas(modifier.size(size)) {
        // With a 20.dp icon at a density of 2, the width is 40 px and s is about 1.67 px per grid
        // unit.
        val s = this.size.width / 24f
        val pts = Path().apply {
            // An open three-point polyline with its apex at grid point (8, 12) and each arm
            // reaching 7 units to the right.
            moveTo(15f * s, 5f * s); lineTo(8f * s, 12f * s); lineTo(15f * s, 19f * s)
        }
        mirroredInRtl {
            drawPath(pts, tint, style = Stroke(2f * s, cap = StrokeCap.Round, join = StrokeJoin.Round))
        }
    }
}

@Composable
fun ChevronRightIcon(size: Dp = 14.dp, tint: Color = CueColors.faint, modifier: Modifier = Modifier) {
    Canvas(modifier.size(size)) {
        val s = this.size.width / 24f
        val pts = Path().apply { moveTo(9f * s, 5f * s); lineTo(16f * s, 12f * s); lineTo(9f * s, 19f * s) }
        mirroredInRtl {
            drawPath(pts, tint, style = Stroke(2.2f * s, cap = StrokeCap.Round, join = StrokeJoin.Round))
        }
    }
}

@Composable
fun ChevronDownIcon(size: Dp = 14.dp, tint: Color = CueColors.faint, modifier: Modifier = Modifier) {
    Canvas(modifier.size(size)) {
        val s = this.size.width / 24f
        // The end points at x 5 and 19 are symmetric about x 12, so mirroring would leave this
        // icon unchanged.
        val pts = Path().apply { moveTo(5f * s, 9f * s); lineTo(12f * s, 16f * s); lineTo(19f * s, 9f * s) }
        drawPath(pts, tint, style = Stroke(2.2f * s, cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}

@Composable
fun GearIcon(size: Dp = 22.dp, tint: Color = CueColors.ivory, modifier: Modifier = Modifier) {
    Canvas(modifier.size(size)) {
        val s = this.size.width / 24f
        val cx = 12f * s; val cy = 12f * s
        val sw = Stroke(2f * s, cap = StrokeCap.Round, join = StrokeJoin.Round)
        for (k in 0 until 8) {
            // k runs from 0 to 7, giving angles 0, 45, …, 315 degrees; y grows downward, so the
            // spokes advance clockwise.
            val a = Math.toRadians((k * 45).toDouble())
            // Each spoke runs from radius 7.2 to 10.5; its round cap adds 1 unit at each end, so
            // it reaches in to 6.2 and overlaps the outer ring at 6.4.
            drawLine(
                tint,
                Offset(cx + (7.2f * s) * cos(a).toFloat(), cy + (7.2f * s) * sin(a).toFloat()),
                Offset(cx + (10.5f * s) * cos(a).toFloat(), cy + (10.5f * s) * sin(a).toFloat()),
                strokeWidth = 2f * s, cap = StrokeCap.Round,
            )
        }
        drawCircle(tint, radius = 6.4f * s, center = Offset(cx, cy), style = sw)
        // The inner hub ring, with the same stroke as the outer ring.
        drawCircle(tint, radius = 2.6f * s, center = Offset(cx, cy), style = sw)
    }
}
