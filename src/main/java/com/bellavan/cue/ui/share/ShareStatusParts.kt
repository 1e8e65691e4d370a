/*
 * Two stateless share-screen pieces: a status row that puts a coloured dot beside a title and a
 * dimmer subtitle, and a confirmation dialog that colours its confirm button by whether the action
 * is destructive. The dialog has no visibility flag of its own, so the caller decides when to
 * compose it and closes it through the two callbacks.
 */
package com.bellavan.cue.ui.share

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavan.cue.ui.theme.CueColors
import com.bellavan.cue.ui.theme.Spacing

/** The publish state: a coloured dot, the state and a line under it. */
@Composable
internal fun StatusRow(title: String, subtitle: String, dotColor: Color) {
    // The dot and the text column are centred vertically, so the dot sits at the middle of the two
    // text lines rather than beside the title.
    Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm), verticalAlignment = Alignment.CenterVertically) {
        // Clipping comes before the background, so the 8 dp square is drawn as a round dot; in the
        // reverse order the full square would be painted.
        Box(Modifier.size(8.dp).clip(CircleShape).background(dotColor))
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(title, color = CueColors.ivory, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = CueColors.dim, fontSize = 12.sp)
        }
    }
}

/** A confirmation dialog; a destructive confirm is drawn in the tally colour. */
@Composable
internal fun CueConfirm(
    title: String,
    message: String,
    confirmLabel: String,
    destructive: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Tapping outside or going back calls onDismiss, the same callback as the dismiss button, so
    // cancelling reaches the caller one way. The confirm button calls only onConfirm, so closing
    // the dialog after confirming is left to the caller.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) { Text(confirmLabel, color = if (destructive) CueColors.tally else CueColors.prompt) }
        },
        dismissButton = { TextButton(onClick = onDismiss, content = DeckShareViewParts.promptCancelLabel) },
        title = { Text(title, color = CueColors.ivory) },
        text = { Text(message, color = CueColors.dim) },
        containerColor = CueColors.stage,
    )
}
