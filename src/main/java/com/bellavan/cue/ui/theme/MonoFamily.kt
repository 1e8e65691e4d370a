package com.bellavan.cue.ui.theme

import androidx.compose.ui.text.font.FontFamily

/** Monospaced face for links, codes and eyebrows (the platform monospace, as MenuSection uses). */
val MonoFamily: FontFamily = FontFamily.Monospace
