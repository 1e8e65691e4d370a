/*
 * Draws the host's ask sheet from the state in `model.asks`. The sheet shows a header (a rehearsal
 * caption or the live presence count), the last action error, an optional suggestion row and a
 * capped, scrolling list of ask cards keyed by ask id. Each card looks up its spec, frame and busy
 * flag by id. Its verb buttons call `asks.act` with a verb string and the current slide index.
 * Discard only stores the id in sheet-level `confirmDiscard` state, and the dialog drawn beside
 * the sheet sends the discard when the host confirms. Aggregates are drawn as bars scaled against
 * the aggregate's peak count.
 */
package com.bellavan.cue.ui.present

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavan.cue.R
import com.bellavan.cue.core.AskAggregate
import com.bellavan.cue.core.AskFrame
import com.bellavan.cue.core.AskSpec
import com.bellavan.cue.core.orderedOptionKeys
import com.bellavan.cue.core.optionLabel
import com.bellavan.cue.core.peak
import com.bellavan.cue.ui.XIcon
import com.bellavan.cue.ui.clickableNoRipple
import com.bellavan.cue.ui.theme.CueColors
import com.bellavan.cue.ui.theme.Spacing
import com.bellavan.cue.ui.theme.cardSurface
import kotlin.math.floor

/**
 * Asks — the host's live-question sheet: every ask on the deck as a card with its
 * status, answer count, current aggregate and verb buttons, plus a suggestion row
 * when one is pending. Discard always asks for confirmation first.
 */

@Composable
fun AsksSheet(model: PresentModel, onDismiss: () -> Unit) {
    // `skipPartiallyExpanded = true` makes the sheet open straight to full height instead of
    // resting at a half-expanded stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val asks = model.asks
    // The ask whose discard is awaiting confirmation.
    var confirmDiscard by remember { mutableStateOf<String?>(null) }

    // The discard dialog is composed after this sheet, as a sibling in the same function. It shows
    // over the sheet whenever `confirmDiscard` holds an id.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = CueColors.house,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Spacing.lg),
            horizontalAlignment = Alignment.Start,
        ) {
            // Rehearsal shows a caption in place of the live presence count.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = stringResource(R.string.present_asks_title),
                    color = CueColors.ivory,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.width(Spacing.sm))
                if (model.isRehearsal) {
                    Text(
                        text = stringResource(R.string.present_asks_rehearsal_caption),
                        color = CueColors.dim,
                        fontSize = 12.sp,
                    )
                } else {
                    // `presence` is passed twice: first as the quantity that picks the plural
                    // form, then as the format argument printed in the text.
                    Text(
                        pluralStringResource(R.plurals.present_presence_here, model.presence, model.presence),
                        color = CueColors.dim,
                        fontSize = 12.sp,
                    )
                }
            }

            // The last failed action, if any.
            asks.actionError?.let {
                Spacer(Modifier.height(Spacing.sm))
                // The error is resolved to text here and drawn in the tally colour. It stays until
                // `actionError` becomes null again.
                Text(it.resolve(), color = CueColors.tally, fontSize = 13.sp)
            }

            // Suggested next slide: take jumps there, dismiss hides the row.
            asks.suggestion?.let { suggestion ->
                Spacer(Modifier.height(Spacing.sm))
                // Taking the suggestion goes through `model.takeSuggestion`, while dismissing goes
                // through the asks state.
                SuggestionRow(
                    suggestion = suggestion,
                    actionable = asks.suggestionActionable,
                    onTake = { model.takeSuggestion() },
                    onDismiss = { asks.dismissSuggestion() },
                )
            }

            // `heightIn(max = 520.dp)` caps the list, so a long list scrolls inside it and the
            // Done button below stays on screen.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 520.dp),
                contentPadding = PaddingValues(vertical = Spacing.md),
                verticalArrangement = Arrangement.spacedBy(Spacing.md),
            ) {
                // Each ask id is its own key, so a row's state follows its ask when the order
                // changes. Ids in `rows` must be unique, because LazyColumn rejects duplicate
                // keys.
                items(asks.rows, key = { it }) { id ->
                    AskRow(model, id, onDiscard = { confirmDiscard = id })
                }
            }

            // Closes the sheet only.
            OutlinedButton(
                onClick = onDismiss,
                modifier = Modifier.padding(vertical = Spacing.md),
            ) {
                Text(stringResource(R.string.common_done), color = CueColors.prompt)
            }
        }
    }

    // `confirmDiscard` is cleared before `act` runs, so the dialog closes on the same click.
    // Dismissing outside the dialog or pressing the second button clears it without sending
    // anything.
    confirmDiscard?.let { target ->
        AlertDialog(
            onDismissRequest = { confirmDiscard = null },
            title = { Text(stringResource(R.string.present_ask_discard_title)) },
            text = { Text(stringResource(R.string.present_ask_discard_body)) },
            confirmButton = {
                TextButton(onClick = {
                    confirmDiscard = null
                    model.asks.act(target, "discard")
                }) {
                    Text(stringResource(R.string.present_ask_discard), color = CueColors.tally)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmDiscard = null }) {
                    Text(stringResource(R.string.common_done), color = CueColors.ivory)
                }
            },
            containerColor = CueColors.stage,
        )
    }
}

// The suggestion row: the suggested slide with an optional reason; the go button
// follows the actionable flag and the trailing icon dismisses.
@Composable
private fun SuggestionRow(
    suggestion: PresentAsksModel.Suggestion,
    actionable: Boolean,
    onTake: () -> Unit,
    onDismiss: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .cardSurface()
            .padding(Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.md),
    ) {
        Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            // `slideIndex` is zero-based and shown one-based: index 4 reads as slide 5.
            Text(
                stringResource(R.string.present_ask_suggestion_next, suggestion.slideIndex + 1),
                color = CueColors.ivory,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The reason is optional and shows at most two lines, ellipsized.
            suggestion.reason?.let {
                Text(
                    text = it,
                    color = CueColors.dim,
                    fontSize = 13.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The label has an explicit colour, which overrides the button's disabled content colour.
        // Switching to faint here is what makes the disabled state visible.
        OutlinedButton(onClick = onTake, enabled = actionable) {
            Text(
                stringResource(R.string.present_ask_suggestion_go),
                color = if (actionable) CueColors.prompt else CueColors.faint,
            )
        }
        // The string is read here in composable scope because the `semantics` block below is not
        // composable and cannot call `stringResource`.
        val dismissDesc = stringResource(R.string.present_ask_suggestion_dismiss)
        // A 36 dp tap target surrounds a 14 dp icon. The content description gives screen readers
        // a label for the otherwise unlabeled box.
        Box(
            modifier = Modifier
                .size(36.dp)
                .clickableNoRipple(onDismiss)
                .semantics { contentDescription = dismissDesc },
            contentAlignment = Alignment.Center,
        ) {
            XIcon(size = 14.dp, tint = CueColors.dim)
        }
    }
}

// One ask card: question, status line, delivery warning, aggregate and the
// state-legal verbs; discard reads red.
@Composable
internal fun AskRow(model: PresentModel, askId: String, onDiscard: () -> Unit) {
    val asks = model.asks
    // If the id has no spec, the card draws nothing, so ids in `rows` without a spec leave no gap
    // in the list.
    val spec = asks.specs[askId] ?: return
    // A null frame means the ask has not been asked yet. That null drives the status word, the
    // tint and which verbs are enabled.
    val frame = asks.frames[askId]
    // While the id is in `busy`, every verb is disabled and a spinner shows, so the host cannot
    // send a second action before the first returns.
    val busy = askId in asks.busy
    // Falls back to the deck's default language.
    val previewLang = model.previewLang ?: model.detail?.manifest?.defaultLang
    // The deck default is kept separately so `note` can fall back to it when `previewLang` has no
    // entry. If `note` returns null, the question line is blank.
    val deckLang = model.detail?.manifest?.defaultLang
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .cardSurface()
            .padding(Spacing.md),
        verticalArrangement = Arrangement.spacedBy(Spacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = PresenterPaneLang.note(spec.question.values, previewLang, deckLang) ?: "",
            color = CueColors.ivory,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // Status word, answer count, round and in-flight spinner.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
        ) {
            Text(
                stringResource(statusWord(frame)),
                color = statusTint(frame),
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // Count and round appear only once a frame exists. In rehearsal, a sample-data caption
            // replaces the answer count.
            frame?.let { f ->
                if (model.isRehearsal) {
                    Text(
                        stringResource(R.string.present_ask_sample_data),
                        color = CueColors.dim,
                        fontSize = 12.sp,
                    )
                } else {
                    Text(
                        pluralStringResource(
                            R.plurals.present_ask_answered_count, f.n, f.n
                        ),
                        color = CueColors.dim,
                        fontSize = 12.sp,
                    )
                }
                // The round number only appears from round 2 on, so a first round shows no round
                // label.
                if (f.round > 1) {
                    Text(
                        stringResource(R.string.present_ask_round, f.round),
                        color = CueColors.faint,
                        fontSize = 12.sp,
                    )
                }
            }
            // The weighted spacer takes the leftover width and pushes the spinner to the row's
            // end.
            Spacer(Modifier.weight(1f))
            if (busy) {
                CircularProgressIndicator(
                    strokeWidth = 2.dp,
                    color = CueColors.prompt,
                )
            }
        }
        // This warning shows independently of the frame, for any id the asks state lists in
        // `notDelivered`.
        if (askId in asks.notDelivered) {
            Text(
                stringResource(R.string.present_ask_not_delivered),
                color = CueColors.tally,
                fontSize = 12.sp,
            )
        }
        // Bars appear only when the frame carries an aggregate. A frame with a null `agg` shows
        // status and verbs only.
        frame?.agg?.let { AggregateView(spec, it, previewLang, deckLang) }
        Row(
            horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
            verticalAlignment = Alignment.Top,
        ) {
            // Enabled verbs by state (none while busy): no frame enables only Open. An open,
            // unrevealed frame enables Close, Reveal and Discard. A closed, revealed frame enables
            // Reopen and Discard.
            val isOpen = frame?.isOpen == true
            val isClosed = frame?.isClosed == true
            // The open, close, reveal and reopen verbs all pass `model.slideIndex` along with the
            // ask id and verb string.
            VerbButton(stringResource(R.string.present_ask_open), !busy && frame == null) {
                asks.act(askId, "open", model.slideIndex)
            }
            VerbButton(stringResource(R.string.present_ask_close), !busy && isOpen) {
                asks.act(askId, "close", model.slideIndex)
            }
            VerbButton(
                stringResource(R.string.present_ask_reveal),
                !busy && frame != null && !frame.revealed,
            ) {
                asks.act(askId, "reveal", model.slideIndex)
            }
            VerbButton(stringResource(R.string.present_ask_reopen), !busy && isClosed) {
                asks.act(askId, "reopen", model.slideIndex)
            }
            // Discard does not call `act` itself. `onDiscard` only marks this id for the
            // confirmation dialog in `AsksSheet`.
            VerbButton(
                stringResource(R.string.present_ask_discard),
                !busy && frame != null,
                danger = true,
                onClick = onDiscard,
            )
        }
    }
}

/**
 * A small outlined verb button with narrow padding. Its label colour reflects the enabled and
 * danger state.
 */
@Composable
private fun VerbButton(
    label: String,
    enabled: Boolean,
    danger: Boolean = false,
    onClick: () -> Unit,
) {
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        contentPadding = PaddingValues(horizontal = 10.dp),
    ) {
        Text(
            label,
            fontSize = 12.sp,
            color = when {
                // The disabled check comes first, so a disabled discard reads faint rather than
                // red.
                !enabled -> CueColors.faint
                danger -> CueColors.tally
                else -> CueColors.prompt
            },
        )
    }
}

// Status word for an ask: not asked without a frame, otherwise open, revealed or closed.
private fun statusWord(frame: AskFrame?): Int = when {
    frame == null -> R.string.present_ask_state_not_asked
    // `isOpen` is tested before `revealed`, so a frame that is both open and revealed still reads
    // open. Only closed frames are split into revealed or closed.
    frame.isOpen -> R.string.present_ask_state_open
    frame.revealed -> R.string.present_ask_state_revealed
    else -> R.string.present_ask_state_closed
}

/**
 * Only open asks get the prompt accent. Not-asked asks are faint and every other state is dim.
 */
private fun statusTint(frame: AskFrame?): Color = when {
    frame == null -> CueColors.faint
    frame.isOpen -> CueColors.prompt
    else -> CueColors.dim
}

// Share bars for the aggregate: counts in option order with the top option
// accent-filled, the scale histogram or number bins with mean and median, or
// ranked options by descending score.
@Composable
private fun AggregateView(spec: AskSpec, agg: AskAggregate, lang: String?, defaultLang: String?) {
    // Clamping the peak to at least 1 keeps `AggregateBar`'s division finite. When every count is
    // 0, each bar gets fraction 0 instead of NaN.
    val peak = agg.peak().coerceAtLeast(1)
    Column(
        verticalArrangement = Arrangement.spacedBy(Spacing.xs),
        horizontalAlignment = Alignment.Start,
    ) {
        when (agg) {
            is AskAggregate.Counts -> {
                // Options follow the spec's order, not count order. An option with no entry in
                // `counts` shows 0, and the option equal to `agg.top` is highlighted.
                spec.orderedOptionKeys().forEach { key ->
                    AggregateBar(
                        label = spec.optionLabel(key, lang, defaultLang),
                        count = agg.counts[key] ?: 0,
                        peak = peak,
                        top = agg.top == key,
                    )
                }
            }
            is AskAggregate.Scale -> {
                // The scale minimum comes from the spec when it is a Scale spec, otherwise it is
                // 0. With min 1 and histogram [2, 5, 3], the bars are labelled 1, 2 and 3.
                val min = (spec as? AskSpec.Scale)?.min ?: 0
                agg.histogram.forEachIndexed { index, n ->
                    AggregateBar("${index + min}", n, peak, false)
                }
                // Mean and median are printed with `toString`, without rounding.
                Text(
                    text = stringResource(
                        R.string.present_ask_mean_median,
                        agg.mean.toString(),
                        agg.median.toString(),
                    ),
                    color = CueColors.dim,
                    fontSize = 12.sp,
                )
            }
            is AskAggregate.Number -> {
                agg.bins.forEach {
                    // Bin edges go through `trimNumber`, so a bin from 0.0 to 2.5 is labelled
                    // "0–2.5".
                    AggregateBar("${trimNumber(it.from)}–${trimNumber(it.to)}", it.count, peak, false)
                }
                Text(
                    text = stringResource(
                        R.string.present_ask_mean_median,
                        agg.mean.toString(),
                        agg.median.toString(),
                    ),
                    color = CueColors.dim,
                    fontSize = 12.sp,
                )
            }
            is AskAggregate.Rank -> {
                // Options are sorted by score, highest first. `sortedByDescending` is stable, so
                // tied scores keep the map's iteration order. The bar length uses first-place
                // counts, while the trailing text shows the score.
                agg.scores.entries.sortedByDescending { it.value }.forEach { (key, score) ->
                    AggregateBar(
                        label = spec.optionLabel(key, lang, defaultLang),
                        count = agg.firsts[key] ?: 0,
                        peak = peak,
                        top = agg.top == key,
                        trailing = stringResource(R.string.present_ask_score, score.toString()),
                    )
                }
            }
        }
    }
}

@Composable
private fun AggregateBar(label: String, count: Int, peak: Int, top: Boolean, trailing: String? = null) {
    // The fill is count over peak, clamped to 0..1. For example, count 3 with peak 12 gives 0.25,
    // a quarter of the track.
    val fraction = (count.toFloat() / peak).coerceIn(0f, 1f)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .semantics {
                // The description joins label, count and trailing with commas and drops a null
                // trailing, e.g. "Yes, 4". Rank bars therefore read out both the firsts count and
                // the score.
                contentDescription = listOfNotNull(label, count.toString(), trailing)
                    .joinToString(", ")
            },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
    ) {
        Text(
            text = label,
            modifier = Modifier.width(96.dp),
            color = if (top) CueColors.ivory else CueColors.dim,
            fontSize = 12.sp,
            maxLines = 1,
        )
        // The outer box is the full-width house-coloured track, and the inner box is the filled
        // share drawn from its start.
        Box(
            modifier = Modifier
                .weight(1f)
                .height(10.dp)
                .clip(RoundedCornerShape(5.dp))
                .background(CueColors.house),
            contentAlignment = Alignment.TopStart,
        ) {
            // `fillMaxWidth(fraction)` sizes the fill as that fraction of the track's width, not
            // of the whole row.
            Box(
                modifier = Modifier
                    .fillMaxWidth(fraction)
                    .height(10.dp)
                    .clip(RoundedCornerShape(5.dp))
                    .background(if (top) CueColors.prompt else CueColors.faint),
            )
        }
        // When trailing text is given, it replaces the count on screen, but the count still
        // appears in the content description.
        Text(
            text = trailing ?: count.toString(),
            color = CueColors.dim,
            fontSize = 12.sp,
        )
    }
}

// Bin edges print whole when the edge is integral ("75"), never "75.0".
private fun trimNumber(value: Double): String =
    if (!value.isInfinite() && value == floor(value)) value.toLong().toString() else value.toString()
