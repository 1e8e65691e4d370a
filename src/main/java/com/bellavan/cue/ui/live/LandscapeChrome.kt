package com.bellavan.cue.ui.live

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection

@Composable
internal fun LandscapeChrome(
    model: LiveAudienceModel,
    layout: LiveStageLayout,
    pulse: Int,
    onAsk: () -> Unit,
) {
    val colL = layout.leftColumnX
    val colR = layout.rightColumnX
    val asks = model.asks

    // ── Live pill: the presence count, over the left column ──────────────────
    Box(
        Modifier.stagePlaced(colL - 6f, 62f, 56f, 18f),
        contentAlignment = Alignment.Center,
    ) { LiveCount(model.presence) }

    // ── Ask bubble, in the right column ──────────────────────────────────────
    Box(Modifier.stagePlaced(colR, 108f, 44f, 44f)) { AskBubble(model, onAsk) }

    // ── Made-with mark at the bottom of the left column ──────────────────────
    if (model.showMadeWith && !model.ended) {
        val s = 30f
        // The mark's bottom sits 21 above the stage bottom, e.g. height 400 gives a 30-tall box
        // from y 349 to 379; unbounded wrapping centres content that may overflow the 68-wide box.
        MadeWithMark(
            true,
            Modifier.stagePlaced(colL - 12f, layout.height - 21f - s, 68f, s)
                .wrapContentSize(Alignment.Center, unbounded = true),
        )
    }

    // ── Caption band, only when the layout has caption rows ──────────────────
    if (layout.rows > 0) {
        // Remembering the bound reference per model keeps the onFlag callback stable between
        // recompositions.
        CaptionBand(
            window = model.captions,
            view = model.readingLang,
            rows = layout.rows,
            width = layout.captions.width,
            metrics = CaptionMetrics.LANDSCAPE,
            modifier = Modifier.stagePlaced(layout.captions),
            onFlag = remember(model) { model::flagLatestCaption },
        )
    }

    // ── Answer button, while asks are answerable and no panel is open ────────
    val panelAsk = LiveAnswerLogic.panelAskId(asks.sheetAskId, model.ended,
        hasSpec = { asks.specs.containsKey(it) })
    // The answer button and the answer panel are never shown together: the button requires no open
    // panel, and it is also hidden once the live session has ended.
    if (!model.ended && asks.answerable().isNotEmpty() && panelAsk == null) {
        Box(
            Modifier.stagePlaced(colR - 10f, layout.answerButtonY, 64f, 62f)
                .wrapContentSize(Alignment.TopCenter, unbounded = true),
        ) {
            // Remembered per asks so the click lambda keeps its identity across pulses; a tap does
            // nothing when barAskId() returns null.
            AnswerButton(asks.owedAskCount(), pulse, remember(asks) {
                { asks.barAskId()?.let(asks::openSheet) }
            })
        }
    }

    // ── The answer PANEL — slides in over 250 ms ─────────────────────────────
    // 340 px wide, flush with the right edge of the stage.
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    val draft = asks.draft
    // Slides in from and out to the side, mirrored for right-to-left layouts.
    AnimatedVisibility(panelAsk != null && draft != null,
        Modifier.stagePlaced(layout.width - 340f, 0f, 340f, layout.height),
        slideInHorizontally(tween(250)) { if (rtl) -it else it },
        slideOutHorizontally(tween(250)) { if (rtl) -it else it }) {
        LandscapeAnswerContent(draft, model)
    }
}
