package com.bellavan.cue.ui.share

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bellavan.cue.ui.CheckIcon
import com.bellavan.cue.ui.theme.CueColors
import com.bellavan.cue.ui.theme.Spacing

// Menu items of the rung selector dropdown, one per grant rung, with the selected rung checked.
@Composable
private fun ColumnScope.RungSelectorMenuItems(
    expanded: MutableState<Boolean>,
    selected: GrantRung,
    onSelect: (GrantRung) -> Unit,
) {
    // Items follow GrantRung declaration order, and the current rung is listed too, so picking it
    // again still closes the menu and calls onSelect.
    GrantRung.entries.forEach { rung ->
        DropdownMenuItem(
            text = {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                ) {
                    // Exactly one row is checked, because selected is a single enum constant.
                    if (rung == selected) {
                        // This 16.dp must match the spacer width below, or checked and unchecked
                        // labels drift out of line.
                        CheckIcon(size = 16.dp, tint = CueColors.prompt)
                    } else {
                        // Reserve the same footprint so labels line up when unchecked.
                        Spacer(modifier = Modifier.width(16.dp))
                    }
                    Text(rungLabel(rung))
                }
            },
            onClick = {
                // Close the menu before reporting the choice.
                expanded.value = false
                onSelect(rung)
            },
        )
    }
}
