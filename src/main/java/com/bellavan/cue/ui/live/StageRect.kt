/*
 * Axis-aligned rectangle given by origin and size, with derived right and bottom edges and centre.
 */
package com.bellavan.cue.ui.live

data class StageRect(val x: Float, val y: Float, val width: Float, val height: Float) {
    val maxX: Float get() = x + width
    val maxY: Float get() = y + height
    val midX: Float get() = x + width / 2f
    val midY: Float get() = y + height / 2f
}
