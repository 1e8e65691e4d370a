/*
 * Paints a deck thumbnail background with one of three fixed gradients picked from the id. The
 * brush is built inside the draw cache, so it is only rebuilt when the size changes.
 */
package com.bellavan.cue.ui.theme

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The radius is in dp, so the radial glow keeps the same on-screen size on any thumbnail.
 */
private const val RADIAL_RADIUS_DP = 140f

private val Variant0 = listOf(Color(0.118f, 0.133f, 0.176f), Color(0.055f, 0.059f, 0.075f)) // #1e222d → #0e0f13
private val Variant1 = listOf(Color(0.133f, 0.106f, 0.149f), Color(0.059f, 0.063f, 0.082f)) // #221b26 → #0f1015
private val Variant2 = listOf(Color(0.09f, 0.125f, 0.161f), Color(0.055f, 0.059f, 0.075f))   // #172029 → #0e0f13

/** Draws one of three fixed gradients behind the content, chosen from [id]. */
fun Modifier.deckThumbGradient(id: String): Modifier =
    drawWithCache {
        val w = size.width
        val h = size.height
        val radius = RADIAL_RADIUS_DP.dp.toPx()
        // Any index other than 0 or 1 falls through to the top-centre to bottom-right gradient.
        val brush = when (DeckThumbGradient.variantIndex(id)) {
            0 -> Brush.linearGradient(Variant0, start = Offset.Zero, end = Offset(w, h))
            1 -> Brush.radialGradient(
                Variant1,
                center = Offset(w * 0.28f, h * 0.22f),
                radius = radius,
            )
            else -> Brush.linearGradient(Variant2, start = Offset(w / 2f, 0f), end = Offset(w, h))
        }
        // Each frame only draws the cached brush behind the content.
        onDrawBehind { drawRect(brush) }
    }
