/*
 * Renders the answer form for one live question: a header row with an optional pager and close
 * button, the localized question, an input control picked by the sealed AskSpec type, a send
 * button, and status notes. Every control reads its selection from the AnswerDraft and writes back
 * only through the draft's mutators; the form never submits on its own and only calls onSubmit.
 * The phase comes from AnswerFlow when one is given, else from the answered flag. Input is locked
 * when the question is closed or the flow is not editable, and the send button is then hidden.
 */
package com.bellavan.cue.ui.live

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import com.bellavan.cue.R
import com.bellavan.cue.core.AskSpec
import com.bellavan.cue.core.UiText
import com.bellavan.cue.core.optionLabel
import com.bellavan.cue.core.questionText
import com.bellavan.cue.ui.XIcon
import com.bellavan.cue.ui.clickableNoRipple
import com.bellavan.cue.ui.theme.CueColors
import com.bellavan.cue.ui.theme.Spacing

/**
 * The answer sheet: the question, a control for its type, one Send button, and a pager
 * across several open questions.
 */

// Anonymity note shown under every form.
val ANSWER_ANONYMITY: UiText get() = UiText.Res(R.string.live_answer_anonymity)

/// Shown once the question no longer takes answers.
val ANSWER_CLOSED: UiText get() = UiText.Res(R.string.live_answer_closed)

/// Note shown while the tally is withheld below the privacy floor.
fun answerFloorNote(floor: Int): UiText = UiText.Plural(R.plurals.live_answer_floor_note, floor, floor)

// Minimum height of option rows, scale cells and stepper buttons.
private val RowHeight = 48.dp

/**
 * The answer form for one question.
 *
 * @param lang    the listener's language, used for the question and option labels.
 * @param defaultLang the fallback language.
 * @param closed  the question is closed: input is read-only and the closed note shows.
 * @param floor   the privacy floor (0 = off), used in the floor note.
 * @param revealedBelowFloor whether the tally is withheld here (drives the floor note).
 * @param pager   the within-sheet question pager, or null for a single prompt.
 */
@Composable
fun AnswerForm(
    draft: AnswerDraft,
    flow: AnswerFlow?,
    /** Used when there is no flow: an answered prompt shows as sent. */
    answered: Boolean,
    lang: String?,
    defaultLang: String?,
    closed: Boolean,
    floor: Int,
    revealedBelowFloor: Boolean,
    pager: AnswerPager?,
    onSubmit: () -> Unit,
    /** Shows a close button when non-null. */
    onClose: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // Captured during composition because LocalHapticFeedback can only be read in composable
    // scope, while the send button's click lambda is not composable.
    val haptic = LocalHapticFeedback.current
    // The flow's phase wins when a flow exists; without one, answered=true maps to Sent and false
    // to Idle, so Sending and Capped can only arise from a flow.
    val phase = flow?.phase ?: if (answered) AnswerFlow.Phase.Sent else AnswerFlow.Phase.Idle
    // With no flow the form counts as editable, so only the closed flag can lock a single prompt.
    val editable = flow?.editable ?: true
    // Passed to every control; for example closed=false with a non-editable flow still locks all
    // input.
    val readOnly = closed || !editable

    val spec = draft.spec // local so the when-branches smart-cast the sealed AskSpec

    // Children stack in a fixed order: header, question, control, send button, then the notes,
    // each spaced by Spacing.md.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(Spacing.md),
    ) {
        // Eyebrow + one-at-a-time pager + close.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
            // Small monospace label at the start of the header row.
            Text(
                stringResource(R.string.live_answer_eyebrow),
                color = CueColors.prompt,
                fontSize = 10.5.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = FontFamily.Monospace,
                letterSpacing = 0.1.em,
            )
            // The pager appears only when one is given; its label sits between the previous and
            // next buttons, whose callbacks are passed straight through with no bounds check here.
            pager?.let { p ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    PagerButton("‹", stringResource(R.string.live_answer_previous_question), p.onPrevious)
                    Text(
                        p.label,
                        color = CueColors.dim,
                        fontSize = 12.sp,
                        fontFamily = FontFamily.Monospace,
                        // Keep the pager label left-to-right in RTL locales.
                        style = LocalTextStyle.current
                            .copy(textDirection = TextDirection.Ltr),
                    )
                    PagerButton("›", stringResource(R.string.live_answer_next_question), p.onNext)
                }
            }
            // The weighted spacer takes the leftover width, pushing the close button to the
            // trailing edge of the header.
            Spacer(Modifier.weight(1f))
            if (onClose != null) {
                // Resolved here because stringResource is composable and cannot be called inside
                // the semantics lambda below.
                val closeLabel = stringResource(R.string.common_close)
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .clickableNoRipple(onClose)
                        .semantics {
                            contentDescription = closeLabel
                            role = Role.Button
                        },
                    contentAlignment = Alignment.Center,
                ) { XIcon(size = 13.dp, tint = CueColors.dim) }
            }
        }

        // The question, big and ivory — in the listener's language.
        Text(
            spec.questionText(lang, defaultLang),
            color = CueColors.ivory,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )

        // The control for the question's type.
        when (spec) {
            is AskSpec.Choice -> ChoiceControl(draft, spec, lang, defaultLang, readOnly)
            is AskSpec.Multi -> MultiControl(draft, spec, lang, defaultLang, readOnly)
            is AskSpec.Scale -> ScaleControl(draft, spec, lang, defaultLang, readOnly)
            is AskSpec.Number -> NumberControl(draft, spec, lang, defaultLang, readOnly)
            is AskSpec.Rank -> RankControl(draft, spec, lang, defaultLang, readOnly)
        }

        // The single send action.
        if (!closed && editable) {
            // While sending, a spinner replaces the label and taps are ignored.
            val sending = phase == AnswerFlow.Phase.Sending
            // Needs a submittable draft, no send in flight and no Capped phase; for example phase
            // Sent with draft.canSubmit true stays tappable, which is how a sent answer gets
            // changed.
            val canSubmit = draft.canSubmit && !sending && phase != AnswerFlow.Phase.Capped
            val shape = RoundedCornerShape(10.dp)
            // The accent background shows when canSubmit or sending, so the button stays lit
            // behind the spinner even though it cannot be tapped.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 42.dp)
                    .clip(shape)
                    .background(if (canSubmit || sending) CueColors.prompt else CueColors.faint.copy(alpha = 0.5f))
                    .clickableNoRipple {
                        // The clickable modifier is never disabled, so this guard is what makes a
                        // tap on an inactive button do nothing, haptic included.
                        if (canSubmit) {
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            onSubmit()
                        }
                    }
                    .semantics { role = Role.Button },
                contentAlignment = Alignment.Center,
            ) {
                // The spinner uses the house color so it contrasts with the accent background that
                // stays on while sending.
                if (sending) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = CueColors.house,
                        strokeWidth = 2.dp,
                    )
                } else {
                    // Sent shows the change label; every other phase, Capped included, shows the
                    // send label.
                    Text(
                        stringResource(if (phase == AnswerFlow.Phase.Sent) R.string.live_answer_change else R.string.live_send),
                        color = CueColors.house,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }

        // The answered chip is hidden once closed, when the closed note below takes its place.
        if (phase == AnswerFlow.Phase.Sent && !closed) {
            Text(stringResource(R.string.live_chip_answered), color = CueColors.prompt, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
        if (closed) {
            // Shown whenever closed, whatever the phase.
            Text(ANSWER_CLOSED.resolve(), color = CueColors.dim, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
        // Only revealedBelowFloor decides whether the note shows; floor only supplies the count
        // for the plural text.
        if (revealedBelowFloor) {
            Text(answerFloorNote(floor).resolve(), color = CueColors.dim, fontSize = 13.sp)
        }
        // Always shown, whether open, closed or read-only.
        Text(ANSWER_ANONYMITY.resolve(), color = CueColors.dim, fontSize = 13.sp)

        // Any flow message comes last, in the tally color; with no flow nothing shows.
        flow?.message?.let { Text(it.resolve(), color = CueColors.tally, fontSize = 13.sp) }
    }
}

/**
 * A 28dp tap target whose glyph is visual only; accessibility services read the description
 * instead.
 */
@Composable
private fun PagerButton(glyph: String, description: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(28.dp)
            .clickableNoRipple(onClick)
            .semantics {
                contentDescription = description
                role = Role.Button
            },
        contentAlignment = Alignment.Center,
    ) {
        Text(glyph, color = CueColors.dim, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    }
}

// -- the option row chrome shared by choice and multi ----------------

@Composable
private fun OptionRow(
    label: String,
    selected: Boolean,
    enabled: Boolean,
    role: Role,
    modifier: Modifier = Modifier,
) {
    // Draws the row but handles no input: the caller passes a selectable or toggleable modifier,
    // which is applied before the clip and background. RoundedCornerShape(50) makes a round radio
    // indicator, and the 4dp corners make a square checkbox.
    val shape = RoundedCornerShape(12.dp)
    val indicatorShape = if (role == Role.RadioButton) RoundedCornerShape(50) else RoundedCornerShape(4.dp)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = RowHeight)
            .clip(shape)
            .background(if (selected) CueColors.stage else CueColors.house)
            .border(0.5.dp, if (selected) CueColors.prompt else CueColors.faint.copy(alpha = 0.35f), shape)
            .padding(horizontal = Spacing.md, vertical = Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.md),
    ) {
        Box(
            modifier = Modifier
                .size(18.dp)
                .clip(indicatorShape)
                .background(if (selected) CueColors.prompt else CueColors.stage)
                .border(1.dp, if (selected) CueColors.prompt else CueColors.faint, indicatorShape),
        )
        // The label dims only when the row is disabled and not selected, so a chosen option in a
        // locked form stays readable.
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = if (!enabled && !selected) CueColors.faint else CueColors.ivory,
            fontSize = 15.sp,
        )
    }
}

/**
 * Single choice: rows follow draft.optionKeys order, a row is selected when draft.choice equals
 * its key, and a tap hands the key to draft.pick.
 */
@Composable
private fun ChoiceControl(
    draft: AnswerDraft, choice: AskSpec.Choice, lang: String?, defaultLang: String?, readOnly: Boolean,
) {
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
        for (key in draft.optionKeys) {
            val on = draft.choice == key
            OptionRow(
                label = choice.optionLabel(key, lang, defaultLang),
                selected = on,
                enabled = !readOnly,
                role = Role.RadioButton,
                modifier = Modifier.selectable(
                    selected = on,
                    role = Role.RadioButton,
                    enabled = !readOnly,
                    onClick = { draft.pick(key) },
                ),
            )
        }
    }
}

/**
 * Checkbox rows follow draft.optionKeys; each tap goes to draft.toggle, and the draft decides how
 * the selection changes.
 */
@Composable
private fun MultiControl(
    draft: AnswerDraft, multi: AskSpec.Multi, lang: String?, defaultLang: String?, readOnly: Boolean,
) {
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
        // The pick-up-to hint appears only when the limit is below the option count; for example
        // max 2 with 4 options shows it, and max 4 with 4 options does not.
        if (multi.max < multi.options.size) {
            Text(pluralStringResource(R.plurals.live_answer_pick_up_to, multi.max, multi.max), color = CueColors.dim, fontSize = 13.sp)
        }
        for (key in draft.optionKeys) {
            val on = draft.multi.contains(key)
            // The row is disabled whenever multiIsFull reports true for this key, so the draft
            // alone decides which rows stay tappable at the limit.
            val full = draft.multiIsFull(key)
            OptionRow(
                label = multi.optionLabel(key, lang, defaultLang),
                selected = on,
                enabled = !readOnly && !full,
                role = Role.Checkbox,
                modifier = Modifier.toggleable(
                    value = on,
                    role = Role.Checkbox,
                    enabled = !readOnly && !full,
                    onValueChange = { draft.toggle(key) },
                ),
            )
        }
    }
}

/**
 * One equal-width radio cell for each integer in min..max, both ends included; for example min 1
 * and max 5 give five cells, and min above max gives none.
 */
@Composable
private fun ScaleControl(
    draft: AnswerDraft, scale: AskSpec.Scale, lang: String?, defaultLang: String?, readOnly: Boolean,
) {
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
        val range = (scale.min..scale.max)
        Row(horizontalArrangement = Arrangement.spacedBy(Spacing.xs), verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
            for (n in range) {
                // A cell is selected only when draft.scale equals its number, so with no match no
                // cell is highlighted.
                val on = draft.scale == n
                val shape = RoundedCornerShape(10.dp)
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = RowHeight)
                        .clip(shape)
                        .background(if (on) CueColors.prompt else CueColors.stage)
                        .border(0.5.dp, CueColors.faint.copy(alpha = 0.35f), shape)
                        .selectable(selected = on, role = Role.RadioButton, enabled = !readOnly, onClick = { draft.setScale(n) }),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(n.toString(), color = if (on) CueColors.house else CueColors.ivory, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
        // Endpoint labels beneath the ends, localized.
        // Each label takes half the width so a long endpoint wraps instead of shoving its sibling offscreen.
        val lo = scale.labelMin?.text(lang, defaultLang)
        // The endpoint row appears if either label is non-empty; a missing one becomes an empty
        // string so its weighted slot still keeps the other label at its own end.
        val hi = scale.labelMax?.text(lang, defaultLang)
        if (!lo.isNullOrEmpty() || !hi.isNullOrEmpty()) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text(lo ?: "", color = CueColors.dim, fontSize = 12.sp, modifier = Modifier.weight(1f))
                Text(hi ?: "", color = CueColors.dim, fontSize = 12.sp, textAlign = TextAlign.End, modifier = Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun NumberControl(
    draft: AnswerDraft, number: AskSpec.Number, lang: String?, defaultLang: String?, readOnly: Boolean,
) {
    // A missing unit becomes an empty string, which the readout filter below then drops.
    val unit = number.unit?.text(lang, defaultLang).orEmpty()
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Spacing.md), modifier = Modifier.fillMaxWidth()) {
            // Each button nudges by one unit in its direction, and the draft decides the actual
            // step size and any clamping.
            StepperButton("−", stringResource(R.string.live_answer_less), !readOnly) { draft.nudge(-1) }
            // Joins the formatted number and the unit with a space, dropping empty parts; for
            // example no value and no unit shows only the dash.
            val readout = listOf(numberText(draft.number, number.step), unit).filter { it.isNotEmpty() }.joinToString(" ")
            Text(readout, color = CueColors.ivory, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, modifier = Modifier.weight(1f))
            StepperButton("+", stringResource(R.string.live_answer_more), !readOnly) { draft.nudge(1) }
        }
        // Slider needs a non-null value, so with no number yet the thumb sits at min while the
        // readout shows the dash.
        val current = (draft.number ?: number.min).toFloat()
        val range = number.min.toFloat()..number.max.toFloat()
        // Every drag value goes to draft.setNumber as a Double; any snapping to the step is left
        // to the draft.
        Slider(
            value = current,
            onValueChange = { draft.setNumber(it.toDouble()) },
            valueRange = range,
            enabled = !readOnly,
            colors = SliderDefaults.colors(
                thumbColor = CueColors.prompt,
                activeTrackColor = CueColors.prompt,
                inactiveTrackColor = CueColors.stage,
            ),
        )
    }
}

/**
 * Formats the readout: null gives a dash; whole values with step at least 1 print as integers;
 * anything else is formatted to two decimals with trailing zeros and separator trimmed. Example:
 * 2.5 with step 0.5 gives "2.50", then "2.5"; 3.0 with step 0.5 gives "3.00", then "3".
 */
private fun numberText(value: Double?, step: Double): String {
    val v = value ?: return "—"
    // For example 4.0 with step 1 gives "4" through toLong, while 4.5 with step 1 falls through to
    // the decimal path and gives "4.5".
    if (step >= 1 && v == kotlin.math.floor(v)) return v.toLong().toString()
    // format uses the default locale, so the decimal separator may be a comma; trimming both '.'
    // and ',' handles either, as in "2,50" becoming "2,5".
    return "%.2f".format(v).trimEnd('0').trimEnd('.', ',')
}

/**
 * A disabled stepper only greys its glyph and ignores taps; the clickable stays active and no role
 * is set, only the content description.
 */
@Composable
private fun StepperButton(glyph: String, description: String, enabled: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(10.dp)
    Box(
        modifier = Modifier
            .size(RowHeight)
            .clip(shape)
            .background(CueColors.stage)
            .border(0.5.dp, CueColors.faint.copy(alpha = 0.35f), shape)
            .clickableNoRipple { if (enabled) onClick() }
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        Text(glyph, color = if (enabled) CueColors.ivory else CueColors.faint, fontSize = 20.sp)
    }
}

/**
 * Rows follow the current draft.rank order and number from 1. Each row has up and down buttons
 * plus matching accessibility actions, and both call the same draft.moveUp and draft.moveDown.
 */
@Composable
private fun RankControl(
    draft: AnswerDraft, rank: AskSpec.Rank, lang: String?, defaultLang: String?, readOnly: Boolean,
) {
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
        Text(stringResource(R.string.live_answer_rank_hint), color = CueColors.dim, fontSize = 13.sp)
        // Resolved before the loop because the semantics lambda cannot call stringResource.
        val moveUp = stringResource(R.string.live_answer_move_up)
        val moveDown = stringResource(R.string.live_answer_move_down)
        for ((i, key) in draft.rank.withIndex()) {
            val label = rank.optionLabel(key, lang, defaultLang)
            val position = i + 1
            // The row's spoken description combines its position and label, because the semantics
            // modifier replaces what the children would announce.
            val rowLabel = stringResource(R.string.live_answer_rank_row, position, label)
            val shape = RoundedCornerShape(12.dp)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = RowHeight)
                    .clip(shape)
                    .background(CueColors.stage)
                    .border(0.5.dp, CueColors.faint.copy(alpha = 0.35f), shape)
                    .padding(horizontal = Spacing.md, vertical = Spacing.xs)
                    .semantics {
                        contentDescription = rowLabel
                        // The actions mirror the buttons' enabled rules; with three items, row 0
                        // offers only move down, row 2 only move up, and a read-only form offers
                        // none. Each action returns true to report it was handled.
                        customActions = buildList {
                            if (!readOnly && i > 0) add(CustomAccessibilityAction(moveUp) { draft.moveUp(key); true })
                            if (!readOnly && i < draft.rank.size - 1) add(CustomAccessibilityAction(moveDown) { draft.moveDown(key); true })
                        }
                    },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Spacing.md),
            ) {
                Text("$position", color = CueColors.dim, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Text(label, color = CueColors.ivory, fontSize = 15.sp, modifier = Modifier.weight(1f))
                // Disabled on the first row and when read-only; the description names the item so
                // each row's buttons can be told apart.
                StepperButton("↑", stringResource(R.string.live_answer_move_item_up, label), !readOnly && i > 0) { draft.moveUp(key) }
                // Disabled on the last row, where i equals draft.rank.size - 1, and when
                // read-only.
                StepperButton("↓", stringResource(R.string.live_answer_move_item_down, label), !readOnly && i < draft.rank.size - 1) { draft.moveDown(key) }
            }
        }
    }
}

/**
 * Whether a question is answered in the sheet. A `choice` or `scale` whose input is
 * "inline" is not; every other type is.
 */
fun presentsSheet(spec: AskSpec): Boolean =
    when (spec) {
        is AskSpec.Choice -> spec.input != "inline"
        is AskSpec.Scale -> spec.input != "inline"
        else -> true
    }

/// Whether a revealed prompt's tally is withheld because it has no aggregate and
/// fewer than `floor` answers (a floor of 0 withholds nothing).
fun revealedBelowFloor(revealed: Boolean, n: Int, hasAggregate: Boolean, floor: Int): Boolean =
    revealed && !hasAggregate && floor > 0 && n < floor
