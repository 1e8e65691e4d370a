
/*
 * Renders the answer drawer's panel for one draft and wires paging between answerable asks.
 * AnswerPanel reads the ask's frame from the shared asks model and turns it into flags for
 * AnswerForm. It then routes submit, close and paging back into that same model.
 */
package com.bellavan.cue.ui.live

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.dp
import com.bellavan.cue.ui.clickableNoRipple
import com.bellavan.cue.ui.theme.CueColors
import com.bellavan.cue.ui.theme.Spacing

/** Builds the pager for [askId] among the answerable asks, or null when there is no pager label. */
internal fun pagerFor(asks: AsksModel, askId: String): AnswerPager? {
    // The answerable order is read once, and both paging lambdas step from askId within this
    // captured list. When page returns null for a step of -1 or 1, nothing opens.
    val order = asks.answerable()
    // A null label means AnswerForm receives no pager at all.
    val label = LiveAnswerLogic.pagerLabel(order, askId) ?: return null
    return AnswerPager(
        label = label,
        onPrevious = {
            LiveAnswerLogic.page(order, askId, -1)?.let { asks.openSheet(it) }
        },
        onNext = {
            LiveAnswerLogic.page(order, askId, 1)?.let { asks.openSheet(it) }
        },
    )
}

/** The answer drawer's panel: a scrollable answer form plus a thin left edge line. */
@Composable
internal fun AnswerPanel(model: LiveAudienceModel, draft: AnswerDraft) {
    val asks = model.asks
    // The frame may be absent. In that case closed is true because of the != true test, floor is
    // 0, and revealedBelowFloor is computed with revealed false, n 0 and no aggregate.
    val frame = asks.frames[draft.askId]
    Box(
        modifier = Modifier
            .fillMaxSize()
            .shadow(22.dp, RectangleShape)
            .background(CueColors.stage)
            .clickableNoRipple { /* swallow taps on the panel */ },
    ) {
        // Only this inner box scrolls. The divider is a sibling in the outer box, so it stays
        // fixed along the edge.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
        ) {
            // The model's flow is passed only when its current draft is this same ask. If another
            // ask's draft is active, the form gets null instead of that ask's flow.
            val answerFlow = if (asks.draft?.askId == draft.askId) asks.flow else null
            AnswerForm(
                draft = draft,
                flow = answerFlow,
                answered = asks.answered(draft.askId),
                lang = model.captionLang,
                defaultLang = model.viewer?.defaultLang,
                closed = frame?.isOpen != true,
                floor = frame?.floor ?: 0,
                revealedBelowFloor = revealedBelowFloor(
                    revealed = frame?.revealed == true,
                    n = frame?.n ?: 0,
                    hasAggregate = frame?.agg != null,
                    floor = frame?.floor ?: 0,
                ),
                pager = pagerFor(asks, draft.askId),
                onSubmit = { asks.submit() },
                onClose = { asks.dismissSheet() },
                modifier = Modifier
                    .padding(horizontal = 18.dp, vertical = Spacing.lg),
            )
        }

        // Thin divider along the panel's left edge.
        Box(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .fillMaxHeight()
                .width(0.5.dp)
                .background(CueColors.faint.copy(alpha = 0.35f)),
        )
    }
}
