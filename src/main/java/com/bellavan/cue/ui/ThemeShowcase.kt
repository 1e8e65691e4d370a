/*
 * Renders one scrolling debug screen that shows the app's colors, spacing tokens and shared
 * components so they can be checked by eye. Two private lists of name/value pairs drive the
 * palette and spacing sections, and each entry is handed to a small row composable. The other
 * sections call the theme components directly with fixed sample inputs. Everything sits in one
 * Column with a remembered scroll state, so the sections appear on screen in the order
 * ThemeShowcase calls them.
 */
package com.bellavan.cue.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bellavan.cue.core.uiLocale
import com.bellavan.cue.ui.theme.CueColors
import com.bellavan.cue.ui.theme.CueMark
import com.bellavan.cue.ui.theme.Spacing
import com.bellavan.cue.ui.theme.StatusBadge
import com.bellavan.cue.ui.theme.cardSurface
import com.bellavan.cue.ui.theme.deckThumbGradient

/**
 * Each pair is a display label and its color, and list order is swatch order. The label is shown
 * as text only and is never used to look anything up.
 */
private val paletteEntries = listOf(
    "house" to CueColors.house,
    "stage" to CueColors.stage,
    "ivory" to CueColors.ivory,
    "dim" to CueColors.dim,
    "faint" to CueColors.faint,
    "tally" to CueColors.tally,
    "prompt" to CueColors.prompt,
    "okGreen" to CueColors.okGreen,
)

/**
 * Each pair is a label and its Dp token, rendered top to bottom in list order.
 */
private val spacingEntries = listOf(
    "xs" to Spacing.xs,
    "sm" to Spacing.sm,
    "md" to Spacing.md,
    "lg" to Spacing.lg,
    "xl" to Spacing.xl,
    "xxl" to Spacing.xxl,
)

/** Debug screen for eyeballing the palette, spacing, and components. */
@Composable
fun ThemeShowcase(modifier: Modifier = Modifier) {
    // Because background comes before verticalScroll, it fills the whole viewport behind the
    // moving content. Because padding comes after verticalScroll, the inset belongs to the content
    // and scrolls along with it.
    Column(
        modifier = modifier
            .background(CueColors.house)
            .verticalScroll(rememberScrollState())
            .padding(Spacing.lg),
        verticalArrangement = Arrangement.spacedBy(Spacing.xl),
    ) {
        SectionTitle("Palette")
        Column(verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
            paletteEntries.forEach { (name, color) -> Swatch(name, color) }
        }

        SectionTitle("Spacing")
        Column(verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
            spacingEntries.forEach { (name, value) -> SpacingRow(name, value) }
        }

        SectionTitle("Card + status badges")
        Column(
            modifier = Modifier.fillMaxWidth().cardSurface().padding(Spacing.lg),
            verticalArrangement = Arrangement.spacedBy(Spacing.md),
        ) {
            Text("Quarterly roadmap", color = CueColors.ivory, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                StatusBadge("published")
                StatusBadge("draft")
            }
        }

        SectionTitle("CueMark")
        Row(horizontalArrangement = Arrangement.spacedBy(Spacing.lg), verticalAlignment = Alignment.Bottom) {
            CueMark(size = 24.dp)
            CueMark(size = 48.dp)
            CueMark(size = 108.dp)
        }

        SectionTitle("Deck thumb gradients")
        Row(horizontalArrangement = Arrangement.spacedBy(Spacing.md)) {
            // Each tile gets weight(1f), so the three share the row width equally after the two md
            // gaps are taken out. GradientTile's aspectRatio then sets each tile's height from
            // that width.
            GradientTile("deck-a", "variant 0", Modifier.weight(1f))
            GradientTile("deck-b", "variant 1", Modifier.weight(1f))
            GradientTile("deck-c", "variant 2", Modifier.weight(1f))
        }

        SectionTitle("Splash")
        // The fixed 240dp height and rounded clip confine SplashView to a preview frame, and
        // anything it draws beyond those bounds is cut off.
        Box(
            modifier = Modifier.fillMaxWidth().height(240.dp).clip(RoundedCornerShape(14.dp)),
            contentAlignment = Alignment.TopStart,
        ) {
            SplashView()
        }
    }
}

@Composable
private fun SectionTitle(text: String) {
    // Upper-casing with uiLocale() applies that locale's case rules, not the JVM default.
    Text(text.uppercase(uiLocale()), color = CueColors.dim, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp)
}

@Composable
private fun Swatch(name: String, color: Color) {
    Row(horizontalArrangement = Arrangement.spacedBy(Spacing.md), verticalAlignment = Alignment.CenterVertically) {
        // The faint border at 35% alpha keeps a swatch visible when its color matches the screen,
        // as with the house entry drawn on the house background.
        Box(
            Modifier
                .size(40.dp)
                .background(color, RoundedCornerShape(8.dp))
                .border(0.5.dp, CueColors.faint.copy(alpha = 0.35f), RoundedCornerShape(8.dp)),
        )
        Text(name, color = CueColors.ivory, fontSize = 15.sp)
    }
}

@Composable
private fun SpacingRow(name: String, value: Dp) {
    Row(horizontalArrangement = Arrangement.spacedBy(Spacing.md), verticalAlignment = Alignment.CenterVertically) {
        // toInt() truncates, so a 4.5dp token would read 4. The fixed 72dp label width makes every
        // bar start at the same x.
        Text("$name  ${value.value.toInt()}", color = CueColors.dim, fontSize = 13.sp, modifier = Modifier.width(72.dp))
        // The bar's width is the token itself, so a 16dp token draws a bar 16dp wide and the bars
        // compare visually.
        Box(Modifier.width(value).height(16.dp).background(CueColors.prompt, RoundedCornerShape(3.dp)))
    }
}

@Composable
private fun GradientTile(id: String, label: String, modifier: Modifier = Modifier) {
    // Clipping before deckThumbGradient rounds the gradient's corners. cardSurface gets the same
    // 8dp radius so its corners match the clip, and padding comes last so it only insets the
    // label.
    Box(
        modifier = modifier
            .aspectRatio(16f / 9f)
            .clip(RoundedCornerShape(8.dp))
            .deckThumbGradient(id)
            .cardSurface(cornerRadius = 8.dp)
            .padding(Spacing.sm),
        contentAlignment = Alignment.BottomStart,
    ) {
        Text(label, color = CueColors.ivory, fontSize = 11.sp)
    }
}
