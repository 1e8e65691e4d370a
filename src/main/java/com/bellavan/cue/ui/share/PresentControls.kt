/*
 * Renders the presenting controls for one person's share: an optional presenter hint, a hide-notes
 * switch, and a present-until date pill with a clear button and a calendar dialog. Displayed
 * values come from `direct`, while every write passes `grant` to setGrant or setPresentUntil along
 * with the caller's scope. Interactions are dimmed or ignored while model.peopleBusy is true.
 * Whether the dialog is open is local remembered state, and all dates convert to and from epoch
 * millis in UTC.
 */
package com.bellavan.cue.ui.share

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavan.cue.R
import com.bellavan.cue.ui.XIcon
import com.bellavan.cue.ui.clickableNoRipple
import com.bellavan.cue.ui.iconButtonLabel
import com.bellavan.cue.ui.theme.CueColors
import com.bellavan.cue.ui.theme.Spacing
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The presenter hint, the hide-notes switch and the "Present until" control — a
 *  tapped date pill + clear X, and the calendar dialog. Tapping the pill opens the
 *  picker. */
@Composable
internal fun PresentControls(
    model: DeckShareModel,
    grant: Grant,
    direct: Grant,
    scope: CoroutineScope,
) {
    // Plain remember, not rememberSaveable, so an open dialog closes if the activity is recreated.
    var pickerOpen by remember { mutableStateOf(false) }
    // Read once per composition for colours and enabled flags. The click lambdas below re-read
    // model.peopleBusy at tap time, so a tap between a busy change and the next recomposition is
    // still ignored.
    val busy = model.peopleBusy

    Column(
        modifier = Modifier.padding(start = Spacing.sm),
        verticalArrangement = Arrangement.spacedBy(Spacing.xs),
        horizontalAlignment = Alignment.Start,
    ) {
        // Presenter-grant hint.
        if (direct.rung == GrantRung.PRESENTER) {
            // Shown only when the direct grant's rung is PRESENTER.
            Text(
                text = stringResource(R.string.share_presenter_hint),
                color = CueColors.faint,
                fontSize = 11.sp,
            )
        }

        // "Hide my notes" toggle.
        Row(
            horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.share_hide_notes),
                fontSize = 13.sp,
                color = if (busy) CueColors.faint else CueColors.dim,
                modifier = Modifier.weight(1f),
            )
            // Controlled switch: it shows direct.hideNotes and only sends the new value through
            // setGrant. It stays at the old value until `direct` recomposes with the update.
            Switch(
                checked = direct.hideNotes,
                onCheckedChange = { setGrant(scope, model, grant, it) },
                enabled = !busy,
            )
        }

        // Present-until row: the date pill + the clear (X) when a date is set.
        Row(
            horizontalArrangement = Arrangement.spacedBy(Spacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.share_present_until),
                fontSize = 13.sp,
                color = if (busy) CueColors.faint else CueColors.dim,
                modifier = Modifier.weight(1f),
            )
            // The pill itself — tapping opens the picker while not busy.
            val dateText = direct.presentUntilDate
                ?: stringResource(R.string.share_present_until_none)
            // Shows the stored date string as is, or the "none" label when no date is set.
            Text(
                text = dateText,
                color = if (busy) CueColors.faint else CueColors.prompt,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.clickableNoRipple { if (!model.peopleBusy) pickerOpen = true },
            )
            // The clear (X) — only meaningful once a date is set, and never while
            // busy.
            if (direct.presentUntilDate != null) {
                // The clear button calls setPresentUntil without a date. It is composed only while
                // a date exists.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .clickableNoRipple { if (!model.peopleBusy) scope.launch { setPresentUntil(model, grant) } }
                        .iconButtonLabel(stringResource(R.string.share_present_until_clear))
                        .padding(Spacing.xs),
                    contentAlignment = Alignment.TopStart,
                ) {
                    XIcon(size = 14.dp, tint = CueColors.faint)
                }
            }
        }
    }

    if (pickerOpen) {
        // Computed once per composition of the dialog. It serves as the fallback anchor and as the
        // reference for which dates can be picked.
        val today = LocalDate.now(ZoneOffset.UTC)
        // LocalDate.parse expects an ISO yyyy-MM-dd string. A missing or unparseable stored value
        // falls back to today plus 30 days, so if today is day D the picker opens on D+30.
        val initial = direct.presentUntilDate
            ?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: today.plusDays(30)
        // The state is created fresh each time the dialog opens, because it lives inside the if
        // block. The start of day is taken in UTC because the picker treats millis as UTC
        // midnight; using a local zone could show the day before or after.
        val pickerState = rememberDatePickerState(
            initialSelectedDateMillis = initial
                .atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
            // Which dates can be picked is decided by GrantWrites.isSelectableUntil,
            // measured against today in UTC.
            selectableDates = object : SelectableDates {
                // Maps the picker's UTC millis back to a calendar date the same way the initial
                // value was built, so both sides agree on the day.
                override fun isSelectableDate(utcTimeMillis: Long): Boolean {
                    val date = java.time.Instant.ofEpochMilli(utcTimeMillis)
                        .atZone(ZoneOffset.UTC).toLocalDate()
                    return GrantWrites.isSelectableUntil(date, today)
                }
            },
        )
        androidx.compose.material3.DatePickerDialog(
            onDismissRequest = { pickerOpen = false },
            confirmButton = {
                androidx.compose.material3.TextButton(onClick = {
                    val millis = pickerState.selectedDateMillis
                    if (millis != null) {
                        // A null selection skips the write, and the dialog still closes.
                        val date = java.time.Instant.ofEpochMilli(millis)
                            .atZone(ZoneOffset.UTC).toLocalDate()
                        // The write is launched and the dialog closes at once without waiting for
                        // it to finish.
                        scope.launch { setPresentUntil(model, grant, date) }
                    }
                    pickerOpen = false
                }, content = DeckShareViewParts.presentUntilSetLabel)
            },
            dismissButton = {
                androidx.compose.material3.TextButton(
                    onClick = { pickerOpen = false },
                    content = DeckShareViewParts.cancelLabel,
                )
            },
        ) {
            // Shows the calendar using the state above, which carries the initial date and the
            // selectable-date rule.
            androidx.compose.material3.DatePicker(state = pickerState)
        }
    }
}
