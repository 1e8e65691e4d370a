/*
 * Maps the CueColors palette onto a dark Material 3 scheme and wraps the content in it with
 * default typography.
 */
package com.bellavan.cue.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * All three surface container levels use stage, so containers at different levels look the same.
 */
private val CueColorScheme = darkColorScheme(
    primary = CueColors.prompt,
    onPrimary = CueColors.house,
    background = CueColors.house,
    surface = CueColors.house,
    onBackground = CueColors.ivory,
    onSurface = CueColors.ivory,
    surfaceVariant = CueColors.stage,
    onSurfaceVariant = CueColors.dim,
    error = CueColors.tally,
    onError = CueColors.house,
    outline = CueColors.faint,
    surfaceContainer = CueColors.stage,
    surfaceContainerLow = CueColors.stage,
    surfaceContainerHigh = CueColors.stage,
)

@Composable
fun CueTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = CueColorScheme,
        typography = Typography(),
        content = content,
    )
}
