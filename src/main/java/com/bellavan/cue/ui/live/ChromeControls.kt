/*
 * Draws three pieces of the live screen's chrome: a viewer-count pill and two ways to open the ask
 * flow. The round icon and the bottom button both read `model.ask.chip` to decide how they look.
 * Both pass taps straight to `onAsk` through `clickableNoRipple`, so the caller decides what a tap
 * does. Neither control holds any state of its own, so each recomposition redraws from the current
 * model.
 */
package com.bellavan.cue.ui.live

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavan.cue.R
import com.bellavan.cue.ui.clickableNoRipple
import com.bellavan.cue.ui.theme.CueColors
import com.bellavan.cue.ui.theme.Spacing

// Live viewer count; accessibility services read the label and the count as one node.
@Composable
internal fun LiveCount(count: Int) {
    val a11yCount = stringResource(R.string.live_people_watching)
    Row(
        modifier = Modifier.clearAndSetSemantics {
            contentDescription = a11yCount
            // The number goes in stateDescription and the label in contentDescription, so a count
            // of 42 is announced as the label plus "42". Clearing the semantics stops the visible
            // Text from being read a second time.
            stateDescription = count.toString()
        },
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The decorative dot has no semantics of its own because the row cleared them.
        Box(
            Modifier
                .size(6.dp)
                .clip(CircleShape)
                .background(CueColors.tally),
        )
        Text(
            text = count.toString(),
            color = CueColors.dim,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = FontFamily.Monospace,
        )
    }
}
@Composable
internal fun AskBubble(
    model: LiveAudienceModel,
    onAsk: () -> Unit,
) {
    // Only Answered counts as sent; every other chip value keeps the ivory, unanswered icon.
    val sent = model.ask.chip == AskQuestionModel.Chip.Answered
    val a11yAsk = stringResource(R.string.live_ask_a_question)
    LiveRoundIcon(
        modifier = Modifier
            .clickableNoRipple(onAsk)
            .semantics(mergeDescendants = false) {
                contentDescription = a11yAsk
                role = Role.Button
            },
    ) {
        AskBubbleIcon(
            size = 20.dp,
            tint = if (sent) CueColors.okGreen else CueColors.ivory,
            answered = sent,
        )
    }
}
@Composable
internal fun AskBottomButton(
    model: LiveAudienceModel,
    onAsk: () -> Unit,
) {
    val shape = RoundedCornerShape(12.dp)
    Row(
        modifier = Modifier
            .fillMaxSize()
            .clip(shape)
            .border(1.dp, CueColors.faint.copy(alpha = 0.5f), shape)
            .clickableNoRipple(onAsk)
            .semantics(mergeDescendants = true) {
                role = Role.Button
            },
        horizontalArrangement = Arrangement.spacedBy(Spacing.sm, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AskBubbleIcon(size = 18.dp, tint = CueColors.dim)
        Text(
            text = stringResource(R.string.live_ask_a_question),
            color = CueColors.ivory,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
        )
        // A Queued chip is hidden, and every other value is shown beside the label.
        if (model.ask.chip != AskQuestionModel.Chip.Queued) {
            AskStatusChip(chip = model.ask.chip)
        }
    }
}
