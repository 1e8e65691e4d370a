/*
 * Share-sheet controls for a single grant. The top-level helpers launch suspend model updates on a
 * scope the caller supplies (hide notes, revoke, set an end date) and return before those updates
 * finish. The date-picker buttons share a MutableState<Boolean> visibility flag with the caller;
 * both buttons clear it, and confirm also launches the date update. RungSelector keeps its own
 * open/closed menu state and reports a choice only through onSelect.
 */
package com.bellavan.cue.ui.share

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavan.cue.ui.ChevronDownIcon
import com.bellavan.cue.ui.clickableNoRipple
import com.bellavan.cue.ui.theme.CueColors
import com.bellavan.cue.ui.theme.Spacing
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun setGrant(scope: CoroutineScope, model: DeckShareModel, grant: Grant, on: Boolean) {
    // setHideNotes runs inside scope, so its work stops if that scope is cancelled.
    scope.launch { setHideNotes(model, grant, on) }
}

private fun revokeGrant(on: Boolean, scope: CoroutineScope, model: DeckShareModel, grant: Grant) {
    // When on is false nothing happens. The inner call resolves to the two-argument suspend
    // revokeGrant, not to this function.
    if (on) scope.launch { revokeGrant(model, grant) }
}

private fun confirmDatePicker(
    state: DatePickerState,
    showDatePicker: MutableState<Boolean>,
    scope: CoroutineScope,
    model: DeckShareModel,
    grant: Grant,
) {
    // The flag is cleared first, so the dialog closes even when no day is selected; in that case
    // selectedDateMillis is null and nothing is launched.
    showDatePicker.value = false
    // The picker reports midnight UTC of the chosen day.
    state.selectedDateMillis?.let { ms ->
        val date = Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC).toLocalDate()
        scope.launch { setPresentUntil(model, grant, date) }
    }
}

@Composable
private fun DatePickerConfirmButton(
    state: DatePickerState,
    scope: CoroutineScope,
    model: DeckShareModel,
    grant: Grant,
    showDatePicker: MutableState<Boolean>,
) {
    // The click lambda is cached across recompositions and rebuilt only when state, scope, model
    // or grant changes.
    val onClick = remember(state, scope, model, grant) {
        { confirmDatePicker(state, showDatePicker, scope, model, grant) }
    }
    TextButton(onClick = onClick) { Text(text = "Set") }
}

@Composable
private fun DatePickerCancelButton(showDatePicker: MutableState<Boolean>) {
    // Cancel only hides the dialog: it makes no model call and leaves any picked day unused.
    val onClick = remember { { showDatePicker.value = false } }
    TextButton(onClick = onClick) { Text(text = "Cancel") }
}

@Composable
private fun ColumnScope.DatePickerContent(state: DatePickerState) {
    // The picker holds its selection in the shared state, and confirmDatePicker reads that
    // selection when Set is tapped.
    DatePicker(state = state)
}

/**
 * Rung selector: shows the current rung label plus a chevron, and tapping
 * opens a dropdown menu of rungs. Selecting a rung calls [onSelect].
 * Tapping does nothing when [enabled] is false.
 */
@Composable
internal fun RungSelector(
    rung: GrantRung,
    enabled: Boolean,
    onSelect: (GrantRung) -> Unit,
) {
    // Menu visibility is local to this composable and starts closed.
    var menuOpen by remember { mutableStateOf(false) }
    val chipShape = RoundedCornerShape(6.dp)
    Box(contentAlignment = Alignment.TopStart) {
        // The click lambda is remembered per enabled value, so a disabled chip ignores taps. A
        // menu that is already open is not closed when enabled turns false.
        Row(
            modifier = Modifier
                .clip(chipShape)
                .border(
                    width = 0.5.dp,
                    color = CueColors.faint.copy(alpha = 0.35f),
                    shape = chipShape,
                )
                .clickableNoRipple(remember(enabled) { { if (enabled) menuOpen = true } })
                .padding(horizontal = Spacing.sm, vertical = Spacing.xs),
            horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = rungLabel(rung),
                color = if (enabled) CueColors.dim else CueColors.faint,
                fontSize = 12.sp,
                maxLines = 1,
            )
            ChevronDownIcon(size = 12.dp, tint = if (enabled) CueColors.dim else CueColors.faint)
        }
        // The menu anchors to the Box. Dismissing it by tapping outside only closes it and never
        // calls onSelect.
        DropdownMenu(
            expanded = menuOpen,
            onDismissRequest = remember { { menuOpen = false } },
        ) {
            // Every GrantRung entry is listed in declaration order, including the current rung
            // (drawn dim, the others faint). Picking the current rung still calls onSelect.
            GrantRung.entries.forEach { option ->
                DropdownMenuItem(
                    text = {
                        Text(
                            text = rungLabel(option),
                            color = if (option == rung) CueColors.dim else CueColors.faint,
                            fontSize = 12.sp,
                        )
                    },
                    onClick = {
                        menuOpen = false
                        onSelect(option)
                    },
                )
            }
        }
    }
}
