/*
 * Fixed dp steps, from smallest to largest, for padding and gaps.
 */
package com.bellavan.cue.ui.theme

import androidx.compose.ui.unit.dp

/** Spacing scale. */
object Spacing {
    val xs = 4.dp
    val sm = 8.dp
    val md = 12.dp
    val lg = 16.dp
    val xl = 24.dp
    val xxl = 40.dp
}
