/*
 * Renders the invite-link part of deck sharing and handles link rotation. The URL text, share/copy
 * actions and rotate action each appear on their own condition. The rotate action does not rotate
 * anything itself; it only raises the shared showRotateConfirm flag. confirmRotateLink later
 * lowers that flag and starts model.rotateLink. ConfirmDialog is a generic themed AlertDialog for
 * such confirmations.
 */
package com.bellavan.cue.ui.share

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.bellavan.cue.R
import com.bellavan.cue.ui.clickableNoRipple
import com.bellavan.cue.ui.theme.CueColors
import com.bellavan.cue.ui.theme.Spacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Body of the links section: the invite URL (middle-truncated when revealed, a placeholder
 * otherwise), share/copy actions while revealed, and a rotate action for link-access decks.
 */
@Composable
private fun LinksSectionBody(
    revealed: Boolean,
    url: String,
    model: DeckShareModel,
    context: Context,
    showRotateConfirm: MutableState<Boolean>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.md)) {
        Text(stringResource(R.string.share_view_link), color = CueColors.ivory, fontSize = 15.sp)
        // Even after truncateMiddle, the two-line cap with an ellipsis keeps the text's height
        // bounded whatever the result's length.
        Text(
            if (revealed) truncateMiddle(url) else stringResource(R.string.share_secret_hidden),
            color = CueColors.dim,
            fontSize = 12.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
        // Share and copy are only composed while revealed, so shareUrl and copyUrl never receive
        // the URL while the placeholder is shown.
        if (revealed) {
            Row(horizontalArrangement = Arrangement.spacedBy(Spacing.xl)) {
                LinkAction(
                    icon = { Icon(Icons.Outlined.Share, contentDescription = null, tint = CueColors.prompt) },
                    label = stringResource(R.string.share_action_share),
                    onClick = { shareUrl(context, url) },
                )
                LinkAction(
                    icon = { Icon(Icons.Outlined.ContentCopy, contentDescription = null, tint = CueColors.prompt) },
                    label = stringResource(R.string.share_action_copy),
                    onClick = { copyUrl(context, url) },
                )
            }
        }
        // This check does not depend on revealed, so rotation is offered even while the URL itself
        // is hidden; the match is against the tier's wire value, not the enum.
        if (model.access == AccessTier.LINK.wire) {
            LinkAction(
                icon = { Icon(Icons.Outlined.Refresh, contentDescription = null, tint = CueColors.prompt) },
                label = stringResource(R.string.share_action_rotate_link),
                // Ignored while another change is in flight.
                onClick = { if (!model.mutating) showRotateConfirm.value = true },
            )
        }
    }
}

/** Confirmation of a link rotation: closes the dialog and rotates the link in the background. */
private fun confirmRotateLink(scope: CoroutineScope, showRotateConfirm: MutableState<Boolean>, model: DeckShareModel) {
    // The flag is cleared before launching, so the dialog closes at once rather than after
    // rotateLink completes.
    showRotateConfirm.value = false
    // The coroutine belongs to the caller's scope, so cancelling that scope also cancels an
    // unfinished rotation.
    scope.launch { model.rotateLink() }
}

/**
 * The whole row, icon and label together, is the click target; callers pass icons with a null
 * contentDescription, so the label text is what describes the action.
 */
@Composable
private fun LinkAction(icon: @Composable () -> Unit, label: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier.clickableNoRipple(onClick),
        horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon()
        Text(label, color = CueColors.prompt, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
internal fun ConfirmDialog(
    title: String,
    message: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Back, an outside tap and Cancel all call onDismiss, but the confirm button does not close
    // the dialog itself. onConfirm must hide it, as confirmRotateLink does by clearing its flag.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) { Text(confirmLabel, color = CueColors.prompt) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(android.R.string.cancel), color = CueColors.dim) }
        },
        title = { Text(title, color = CueColors.ivory) },
        text = { Text(message, color = CueColors.dim) },
        containerColor = CueColors.stage,
    )
}
