/*
 * Safe-area insets for each stage edge, zero by default.
 */
package com.bellavan.cue.ui.live

data class StageInsets(
    val top: Float = 0f,
    val start: Float = 0f,
    val bottom: Float = 0f,
    val end: Float = 0f,
)
