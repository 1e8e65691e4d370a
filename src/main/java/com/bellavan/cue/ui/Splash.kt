/*
 * Draws a full-screen splash on the house background, with the cue mark above the word "cue", both
 * centred and spaced by Spacing.lg. One infinite transition drives three floats from a single
 * shared spec, so the mark's fade, the mark's scale and the word's fade all rise and fall together
 * in lockstep.
 */
package com.bellavan.cue.ui

import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavan.cue.ui.theme.CueColors
import com.bellavan.cue.ui.theme.CueMark
import com.bellavan.cue.ui.theme.Spacing

/**
 * Splash screen: the pulsing cue mark above the word "cue", centred on the
 * house background.
 */
@Composable
fun SplashView(modifier: Modifier = Modifier) {
    val transition = rememberInfiniteTransition(label = "splash")
    // With RepeatMode.Reverse, each value climbs to its target over 900 ms and then eases back
    // over 900 ms, so one full pulse lasts 1800 ms.
    val spec = infiniteRepeatable<Float>(
        animation = tween(900, easing = EaseInOut),
        repeatMode = RepeatMode.Reverse,
    )
    val markAlpha by transition.animateFloat(
        initialValue = 0.4f,
        targetValue = 1.0f,
        animationSpec = spec,
        label = "markAlpha",
    )
    // The scale only dips to 96 percent; for example, the 96 dp mark shrinks to about 92 dp at its
    // smallest.
    val markScale by transition.animateFloat(
        initialValue = 0.96f,
        targetValue = 1.0f,
        animationSpec = spec,
        label = "markScale",
    )
    // The word fades fully out at the low point, while the mark never drops below 0.4 alpha.
    val wordAlpha by transition.animateFloat(
        initialValue = 0.0f,
        targetValue = 1.0f,
        animationSpec = spec,
        label = "wordAlpha",
    )

    Column(
        modifier = modifier.fillMaxSize().background(CueColors.house),
        verticalArrangement = Arrangement.spacedBy(Spacing.lg, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CueMark(
            size = 96.dp,
            modifier = Modifier.graphicsLayer {
                alpha = markAlpha
                scaleX = markScale
                scaleY = markScale
            },
        )
        Text(
            "cue",
            color = CueColors.ivory,
            fontSize = 28.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.alpha(wordAlpha),
        )
    }
}
