/*
 * Draws a rounded, bordered card for one ask, and draws nothing if the ask has no spec. The form
 * shows the shared draft when it belongs to this ask. Otherwise it shows a seed draft built from
 * the viewer's earlier answer. The card passes frame state (open flag, floor, reveal) to
 * AnswerForm. Flow is passed only while a draft is active.
 */
package com.bellavan.cue.ui.live

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.bellavan.cue.ui.theme.CueColors

// Card that lays out the answer form for a single ask.
@Composable
internal fun AnswerCard(model: LiveAudienceModel, askId: String) {
    val asks = model.asks
    val spec = asks.specs[askId] ?: return
    val frame = asks.frames[askId]
    // The draft is held once across all asks, so it is used only when its askId matches this card.
    val drafting = asks.draft?.takeIf { it.askId == askId }
    // A previous answer only counts for the frame's current round.
    val mine = asks.mine[askId]?.takeIf { frame == null || it.round == frame.round }
    // The seed is rebuilt when the round, ask or prior value changes, so a new round starts
    // without the old picks.
    val seed = remember(frame?.round, askId, mine?.value) {
        AnswerDraft(askId, spec, mine?.value)
    }
    val form = drafting ?: seed

    val shape = RoundedCornerShape(14.dp)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(CueColors.stage)
            .border(0.5.dp, CueColors.faint.copy(alpha = 0.35f), shape)
            .padding(14.dp),
    ) {
        // A missing frame counts as closed, and its floor and count fall back to 0.
        AnswerForm(
            draft = form,
            flow = asks.flow.takeIf { drafting != null },
            answered = asks.answered(askId),
            lang = model.captionLang,
            defaultLang = model.viewer?.defaultLang,
            closed = frame?.isOpen != true,
            floor = frame?.floor ?: 0,
            revealedBelowFloor = revealedBelowFloor(
                frame?.revealed == true,
                frame?.n ?: 0,
                frame?.agg != null,
                frame?.floor ?: 0,
            ),
            pager = pagerFor(asks, askId),
            onSubmit = remember(drafting, asks, askId, seed) {
                {
                    // Open a sheet for this ask first, carrying over the seeded picks.
                    if (drafting == null) {
                        asks.openSheet(askId)
                        // This runs after openSheet so the newly set draft receives the seed's
                        // picks; with no draft the copy is skipped.
                        asks.draft?.adoptPicks(seed)
                    }
                    asks.submit()
                }
            },
            onClose = null,
        )
    }
}
