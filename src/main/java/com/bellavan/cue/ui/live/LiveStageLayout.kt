/*
 * Computes, once at construction, where the 16:9 slide, the caption block and the side control
 * columns sit on a stage of the given size and safe insets. In landscape the slide keeps 100 units
 * clear on each side and leaves room for the captions below it. In portrait it sits under a top
 * bar, and the captions span nearly the full width. belowCaptions and answerButtonY derive from
 * the finished rects.
 */
package com.bellavan.cue.ui.live

import kotlin.math.max
import kotlin.math.min

data class LiveStageLayout(
    val width: Float,
    val height: Float,
    val safe: StageInsets,
    val landscape: Boolean,
    val requestedRows: Int,
) {
    /**
     * A negative row request is treated as zero, so the captions collapse to zero height.
     */
    val rows: Int = max(0, requestedRows)
    val slide: StageRect
    val captions: StageRect
    val leftColumnX: Float
    val rightColumnX: Float

    init {
        if (landscape) {
            val line = CaptionMetrics.LANDSCAPE.lineHeight
            val captionGap = 10f
            val captionHeight = rows * line
            // Room kept below the slide for the caption rows and their spacing.
            val reserved = if (rows > 0) captionHeight + captionGap + 14f else 0f
            // For example, width 1000, height 600 and no rows give heightFromWidth 450,
            // slideHeight 450, slideWidth 800, x 100, and y 75, which centres the slide
            // vertically.
            val heightFromWidth = (width - 200f) * 9f / 16f
            val slideHeight = max(0f, min(height - reserved, heightFromWidth))
            val slideWidth = 16f * slideHeight / 9f
            val x = (width - slideWidth) / 2f
            val y = if (rows > 0) 0f else (height - slideHeight) / 2f
            slide = StageRect(x, y, slideWidth, slideHeight)
            captions = StageRect(x, y + slideHeight + captionGap, slideWidth, captionHeight)
            // Each column sits 10 units outside the slide but stays 4 units inside the safe inset.
            leftColumnX = max(x - CONTROL - 10f, safe.start + 4f)
            rightColumnX = min(x + slideWidth + 10f, width - safe.end - 4f - CONTROL)
        } else {
            val top = safe.top + PORTRAIT_TOP_BAR
            val availableHeight = (height - top - safe.bottom) * 0.55f
            val slideHeight = min(width * 9f / 16f, availableHeight)
            val slideWidth = 16f * slideHeight / 9f
            val x = (width - slideWidth) / 2f
            slide = StageRect(x, top, slideWidth, slideHeight)
            captions = StageRect(20f, top + slideHeight + 14f, max(0f, width - 40f), rows * CaptionMetrics.PORTRAIT.lineHeight)
            leftColumnX = 0f
            rightColumnX = 0f
        }
    }

    val belowCaptions: Float
        get() = if (rows > 0) captions.maxY + 18f else slide.maxY + 14f

    val answerButtonY: Float
        get() = slide.maxY - CONTROL - 12f

    companion object {
        const val CONTROL = 44f
        const val PANEL_WIDTH = 340f
        const val PORTRAIT_TOP_BAR = 52f
    }
}
