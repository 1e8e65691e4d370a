/*
 * Renders a modal bottom sheet for writing a question, driven entirely by an AskQuestionModel that
 * the sheet reads but does not own. Field edits flow back through model.editText and
 * model.editName, while sending and closing go out through the caller's onSend and onDismiss
 * callbacks. The sheet's visible state (counter, error or chip, spinner versus Send) is derived on
 * each recomposition from the model's used, errorText, chip, sending and canSend values.
 * AskStatusChip turns a chip value into a label, and the private Field wraps BasicTextField with a
 * placeholder and shared styling.
 */
package com.bellavan.cue.ui.live

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.stringResource

import com.bellavan.cue.R
import com.bellavan.cue.ui.theme.CueColors
import com.bellavan.cue.ui.theme.Spacing

/**
 * "Ask a question" sheet: a question field with a character counter,
 * an optional name field, a disclosure line, an error text or status
 * chip, and Cancel / Send buttons. While sending, a progress indicator
 * replaces the Send button and Cancel is disabled.
 */
@Composable
fun AskQuestionSheet(
    model: AskQuestionModel,
    onDismiss: () -> Unit,
    onSend: () -> Unit,
) {
    // skipPartiallyExpanded = true makes the sheet open straight to full height instead of
    // stopping at a half-expanded state, so both fields and the buttons are visible at once.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = CueColors.house,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(Spacing.lg),
            verticalArrangement = Arrangement.spacedBy(Spacing.md),
        ) {
            Text(
                stringResource(R.string.live_ask_a_question),
                color = CueColors.ivory,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )

            // The question field is multi-line with a 96dp minimum height, so it starts as a roomy
            // box and grows with its content.
            Field(
                value = model.text,
                onValue = model::editText,
                placeholder = stringResource(R.string.live_ask_placeholder),
                singleLine = false,
                minHeight = 96.dp,
            )
            // 280-char budget; the counter turns tally-colored at the limit.
            Text(
                stringResource(R.string.live_ask_counter, model.used, 280),
                modifier = Modifier.fillMaxWidth(),
                color = if (model.used >= 280) CueColors.tally else CueColors.dim,
                fontSize = 12.sp,
            )

            // minHeight of 0dp lets the single-line name field size itself from its text plus the
            // Field padding.
            Field(
                value = model.name,
                onValue = model::editName,
                placeholder = stringResource(R.string.live_ask_name_placeholder),
                singleLine = true,
                minHeight = 0.dp,
            )
            Text(
                stringResource(R.string.live_ask_disclosure),
                color = CueColors.dim,
                fontSize = 13.sp,
            )

            // An error text takes the place of the status chip.
            model.errorText?.let {
                Text(it.resolve(), color = CueColors.tally, fontSize = 13.sp)
            }

            // The chip appears only when there is no error and the state is not Queued; for
            // example, errorText null with chip Sent shows the Sent label, while any error hides
            // the chip whatever its value.
            if (model.errorText == null && model.chip != AskQuestionModel.Chip.Queued) {
                AskStatusChip(model.chip)
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(Spacing.sm, Alignment.End),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Disabling Cancel while model.sending is true keeps this button from closing the
                // sheet in the middle of a send.
                OutlinedButton(onClick = onDismiss, enabled = !model.sending) {
                    Text(stringResource(R.string.common_cancel))
                }
                // Replacing the Send button with the spinner, rather than just disabling it,
                // removes the only onSend trigger until sending ends.
                if (model.sending) {
                    CircularProgressIndicator(color = CueColors.prompt, strokeWidth = 2.dp)
                } else {
                    // canSend drives both the enabled flag and the label color, so a disabled Send
                    // reads in the faint color.
                    OutlinedButton(onClick = onSend, enabled = model.canSend) {
                        Text(
                            stringResource(R.string.live_send),
                            color = if (model.canSend) CueColors.prompt else CueColors.faint,
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun AskStatusChip(chip: AskQuestionModel.Chip) {
    // Sent and Answered share the size and weight and differ only in text and color, with Sent in
    // dim and Answered in the prompt color.
    when (chip) {
        AskQuestionModel.Chip.Queued ->
            // Queued shows no chip.
            Unit
        AskQuestionModel.Chip.Sent -> Text(
            stringResource(R.string.live_chip_sent),
            color = CueColors.dim,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
        AskQuestionModel.Chip.Answered -> Text(
            stringResource(R.string.live_chip_answered),
            color = CueColors.prompt,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
private fun Field(
    value: String,
    onValue: (String) -> Unit,
    placeholder: String,
    singleLine: Boolean,
    minHeight: Dp,
) {
    // One shape instance is shared by clip and border so the fill and the outline have matching
    // 12dp corners.
    val shape = RoundedCornerShape(12.dp)
    // Modifier order matters: clip comes before background so the fill follows the rounded
    // corners, and padding comes last so the spacing sits inside the hairline 0.5dp border drawn
    // at 35% alpha.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = minHeight)
            .clip(shape)
            .background(CueColors.stage)
            .border(1.dp * 0.5f, CueColors.faint.copy(alpha = 0.35f), shape)
            .padding(Spacing.md),
        contentAlignment = Alignment.TopStart,
    ) {
        // The placeholder shares the field's TopStart position and 15sp size, so it sits where
        // typed text begins; it is emitted before BasicTextField, which is drawn above it and
        // keeps receiving input.
        if (value.isEmpty()) {
            Text(
                placeholder,
                color = CueColors.faint,
                fontSize = 15.sp,
            )
        }
        BasicTextField(
            value = value,
            onValueChange = onValue,
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(color = CueColors.ivory, fontSize = 15.sp),
            singleLine = singleLine,
            cursorBrush = SolidColor(CueColors.prompt),
        )
    }
}
