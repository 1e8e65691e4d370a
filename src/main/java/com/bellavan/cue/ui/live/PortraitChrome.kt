/*
 * Compose overlays for the live audience stage: a landscape answer panel, and the portrait chrome
 * that stacks captions, an answer card, an ask button and an optional made-with mark. Portrait
 * positions come from the stage layout, measured upward from the safe bottom edge so the button
 * sits above the mark.
 */
package com.bellavan.cue.ui.live

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlin.math.max

private const val PORTRAIT_SHEET_INSET = 16f

// MARK: Landscape overlay

// Content of the landscape answer panel's AnimatedVisibility. The last non-null
// draft is held so the panel keeps its content while it animates out.
@Composable
internal fun AnimatedVisibilityScope.LandscapeAnswerContent(
    draft: AnswerDraft?,
    model: LiveAudienceModel,
) {
    // A plain remembered array, not snapshot state, so storing the draft here survives
    // recompositions without triggering one.
    val held = remember { arrayOfNulls<AnswerDraft>(1) }
    if (draft != null) {
        held[0] = draft
    }
    held[0]?.let { shown ->
        AnswerPanel(model, shown)
    }
}

// Portrait layout: caption band, answer card, ask button and the made-with mark.
@Composable
internal fun PortraitChrome(
    model: LiveAudienceModel,
    layout: LiveStageLayout,
    onAsk: () -> Unit,
) {
    val width = layout.width
    val bottom = layout.height - layout.safe.bottom
    val madeWithHeight = if (model.showMadeWith && !model.ended) 22f else 0f
    // Top of the 44-tall ask button; e.g. height 800, safe bottom 34 gives bottom 766, and with
    // the mark shown 766 - 44 - 22 - 8 = 692.
    val overlay = bottom - 44f - madeWithHeight - 8f

    // Zero rows means no caption band is placed at all.
    if (layout.rows > 0) {
        CaptionBand(
            model.captions,
            model.readingLang,
            layout.rows,
            layout.captions.width,
            CaptionMetrics.PORTRAIT,
            Modifier.stagePlaced(layout.captions),
            model::flagLatestCaption,
        )
    }
    val asks = model.asks
    // The card appears only when this returns a non-null ask id.
    val overlayAskId = LiveAnswerLogic.cardAskId(
        asks.sheetAskId,
        asks.answerable(),
        model.ended,
    ) { v: String ->
        asks.answered(v)
    }
    if (overlayAskId != null) {
        val top = layout.belowCaptions
        // Fills from below the captions to 12 above the button, clamped at zero height when they
        // overlap, and scrolls if the card is taller.
        Box(
            modifier = Modifier.stagePlaced(
                PORTRAIT_SHEET_INSET, top, width - 2 * PORTRAIT_SHEET_INSET,
                max(0f, (overlay - 12f) - top),
            ).verticalScroll(rememberScrollState()),
            contentAlignment = Alignment.TopStart,
        ) {
            AnswerCard(model, overlayAskId)
        }
    }
    Box(
        modifier = Modifier.stagePlaced(
            PORTRAIT_SHEET_INSET,
            overlay,
            width - 2 * PORTRAIT_SHEET_INSET,
            44f,
        ),
        contentAlignment = Alignment.TopStart,
    ) {
        AskBottomButton(model, onAsk)
    }
    // The mark takes the bottom 22 units just above the safe edge.
    if (madeWithHeight > 0f) {
        MadeWithMark(
            false,
            Modifier.stagePlaced(0f, bottom - madeWithHeight, width, madeWithHeight),
        )
    }
}
