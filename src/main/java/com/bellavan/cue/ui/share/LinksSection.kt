/*
 * Builds parts of a deck share screen: a notify-on-add checkbox row, a tinted plus badge, and the
 * self-paced link section. Each part reads and writes state on the DeckShareModel it is given. The
 * link section uses the caller's CoroutineScope to launch suspend model calls from click handlers,
 * because those handlers are not suspend functions. It shows either a URL card with copy, share
 * and rotate actions, or a single create button. Rotation goes through a confirm dialog whose
 * visibility is held in local remembered state.
 */
package com.bellavan.cue.ui.share

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavan.cue.R
import com.bellavan.cue.ui.CheckIcon
import com.bellavan.cue.ui.CopyIcon
import com.bellavan.cue.ui.CueButton
import com.bellavan.cue.ui.CueButtonStyle
import com.bellavan.cue.ui.LinkIcon
import com.bellavan.cue.ui.PlusIcon
import com.bellavan.cue.ui.ShareIcon
import com.bellavan.cue.ui.clickableNoRipple
import com.bellavan.cue.ui.theme.CueColors
import com.bellavan.cue.ui.theme.MonoFamily
import com.bellavan.cue.ui.theme.Spacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Checkbox-style row toggling notifyOnAdd; taps are ignored while peopleBusy.
@Composable
internal fun NotifyToggleRow(model: DeckShareModel) {
    // enabled is recomputed on each recomposition from peopleBusy. The click handler checks it, so
    // a tap while busy leaves notifyOnAdd unchanged, and the label below turns faint to show this.
    val enabled = !model.peopleBusy
    Row(
        modifier = Modifier.clickableNoRipple {
            if (enabled) {
                model.notifyOnAdd = !model.notifyOnAdd
            }
        },
        horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 18dp box with a 4dp rounded border acts as the checkbox. Its border colour and the
        // check mark both follow notifyOnAdd, so they stay in step. The busy state does not change
        // them; only the label colour changes.
        Box(
            modifier = Modifier
                .size(18.dp)
                .clip(RoundedCornerShape(4.dp))
                .border(
                    1.dp,
                    if (model.notifyOnAdd) CueColors.prompt else CueColors.faint,
                    RoundedCornerShape(4.dp),
                ),
            contentAlignment = Alignment.Center,
        ) {
            if (model.notifyOnAdd) {
                CheckIcon(12.dp, CueColors.prompt)
            }
        }
        Text(
            text = stringResource(R.string.share_notify_on_add),
            color = if (enabled) CueColors.ivory else CueColors.faint,
            fontSize = 14.sp,
        )
    }
}

// Accent plus in a soft tinted circle; faint when disabled.
@Composable
internal fun PlusInCircle(enabled: Boolean) {
    // One tint drives both the icon and the background, so the disabled state dims the whole
    // badge.
    val tint = if (enabled) CueColors.prompt else CueColors.faint
    // RoundedCornerShape(50) is a percentage of the size, which makes the 28dp box a circle. Its
    // fill is the tint at 15% alpha.
    Box(
        modifier = Modifier
            .size(28.dp)
            .clip(RoundedCornerShape(50))
            .background(tint.copy(alpha = 0.15f)),
        contentAlignment = Alignment.Center,
    ) {
        PlusIcon(size = 18.dp, tint = tint)
    }
}

// ───────────── Self-paced link ─────────────

@Composable
internal fun LinksSection(model: DeckShareModel, scope: CoroutineScope) {
    val context = LocalContext.current
    // remember keeps the dialog flag across recompositions but local to this composable. Both
    // confirm and dismiss clear it.
    var showRotate by remember { mutableStateOf(false) }
    // The URL is converted once per composition and shared by the displayed text, copy and share,
    // so all three use the same string.
    val viewUrl = model.viewUrl.toString()
    // canCopy is false only when access equals the LINK wire value and shareToken is null. For
    // example, LINK access with a null token gives the create button, while any other access value
    // shows the link card even with a null token.
    val canCopy = model.access != AccessTier.LINK.wire || model.shareToken != null

    ShareSection(
        title = stringResource(R.string.share_self_paced_link),
        footer = stringResource(R.string.share_self_paced_link_footer),
    ) {
        if (canCopy) {
            Column(verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(CueColors.bg)
                        .border(1.dp, CueColors.hairline, RoundedCornerShape(8.dp))
                        .padding(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    LinkIcon(16.dp, CueColors.faint)
                    // weight(1f) lets the URL take the width left after the icon; it stays on one
                    // ellipsized line in the mono font.
                    Text(
                        text = viewUrl,
                        modifier = Modifier.weight(1f),
                        color = CueColors.ivory,
                        fontSize = 13.sp,
                        fontFamily = MonoFamily,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // The copy runs synchronously first, then flashCopied("link") is launched in
                    // the scope.
                    CueButton(
                        title = stringResource(R.string.share_action_copy),
                        icon = { CopyIcon(14.dp, CueColors.ivory) },
                        onClick = {
                            copyUrl(context, viewUrl)
                            scope.launch { model.flashCopied("link") }
                        },
                        modifier = Modifier.weight(1f),
                    )
                    // Passes the same viewUrl to shareUrl and touches no model state.
                    CueButton(
                        title = stringResource(R.string.share_action_share),
                        icon = { ShareIcon(14.dp, CueColors.ivory) },
                        style = CueButtonStyle.Secondary,
                        onClick = { shareUrl(context, viewUrl) },
                        modifier = Modifier.weight(1f),
                    )
                }
                // This button does not rotate anything itself; it only opens the confirm dialog
                // below.
                CueButton(
                    title = stringResource(R.string.share_action_rotate_link),
                    style = CueButtonStyle.Secondary,
                    onClick = { showRotate = true },
                )
            }
        } else {
            // Launched rather than awaited, so repeated taps can start more than one rotation.
            CueButton(
                title = stringResource(R.string.share_create_link),
                onClick = { scope.launch { rotateLink(model) } },
            )
        }
    }

    // The dialog sits outside ShareSection and depends only on showRotate.
    if (showRotate) {
        // On confirm, the rotation is launched and the flag is cleared right away, so the dialog
        // closes before model.rotateLink finishes. Dismiss only clears the flag.
        ConfirmDialog(
            title = stringResource(R.string.share_rotate_confirm),
            message = stringResource(R.string.share_rotate_confirm_body),
            confirmLabel = stringResource(R.string.share_rotate),
            onConfirm = {
                scope.launch { model.rotateLink() }
                showRotate = false
            },
            onDismiss = { showRotate = false },
        )
    }
}
