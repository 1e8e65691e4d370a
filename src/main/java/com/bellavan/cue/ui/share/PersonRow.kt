/*
 * Renders one entry in a deck's share list, switching between a removal confirmation and the
 * person's normal access row. The switch depends on whether the model's confirmRemoveEmail matches
 * this grant's email. The normal row shows the email, an optional version badge and any group
 * reasons, then either a read-only rung label for group-only grants or a rung selector plus remove
 * control for direct grants. Every action launches a suspend helper in the caller's scope, passing
 * the shared model and this grant, and is ignored while model.peopleBusy is true.
 */
package com.bellavan.cue.ui.share

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavan.cue.R
import com.bellavan.cue.ui.XIcon
import com.bellavan.cue.ui.clickableNoRipple
import com.bellavan.cue.ui.iconButtonLabel
import com.bellavan.cue.ui.theme.CueColors
import com.bellavan.cue.ui.theme.Spacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** One person in the share list: either the removal confirmation or their access row. */
@Composable
internal fun PersonRow(model: DeckShareModel, grant: Grant, scope: CoroutineScope) {
    // Rows are matched by email, so only a row whose email equals confirmRemoveEmail swaps into
    // the confirmation layout and all the others render normally.
    if (model.confirmRemoveEmail == grant.email) {
        // Confirmation step before this person's access is removed.
        Column(verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
            Text(
                stringResource(R.string.share_remove_last_confirm),
                fontSize = 13.sp, color = CueColors.dim,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(Spacing.xl)) {
                // busy is read once per composition and only drives the dimmed colours; the click
                // handlers below read model.peopleBusy again at click time.
                val busy = model.peopleBusy
                Text(
                    stringResource(R.string.common_remove),
                    fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                    color = if (busy) CueColors.faint else CueColors.tally,
                    modifier = Modifier.clickableNoRipple {
                        // The check is repeated at click time because the busy value captured at
                        // composition may be stale by the time the tap arrives, and a second
                        // revoke could otherwise launch.
                        if (!model.peopleBusy) scope.launch { revokeGrant(model, grant) }
                    },
                )
                Text(
                    stringResource(R.string.share_keep),
                    fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                    color = if (busy) CueColors.faint else CueColors.prompt,
                    modifier = Modifier.clickableNoRipple { if (!model.peopleBusy) model.cancelRemove() },
                )
            }
        }
    } else {
        // A group-only grant shows its rung as plain text, with no selector and no remove control.
        val groupOnly = model.isGroupOnly(grant)
        // direct supplies the rung for the selector and presentation controls, whereas the
        // group-only label below uses grant.rung itself.
        val direct = model.directView(grant)
        val reasons = model.groupReasons(grant)
        // Resolved here because stringResource is composable and cannot be called inside the
        // non-composable joinToString lambda below.
        val everyone = stringResource(R.string.share_group_everyone)
        Column(verticalArrangement = Arrangement.spacedBy(Spacing.xs)) {
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                // Email, version badge and group reasons take the row's remaining width.
                Column(verticalArrangement = Arrangement.spacedBy(2.dp), modifier = Modifier.weight(1f)) {
                    Text(grant.email, fontSize = 15.sp, color = CueColors.ivory,
                         maxLines = 1, overflow = TextOverflow.Ellipsis)
                    grant.refBadge(model.versionIds)?.let { ref ->
                        Text(ref.resolve(), fontSize = 11.sp, color = CueColors.faint)
                    }
                    if (reasons.isNotEmpty()) {
                        val names = reasons.joinToString(", ") { it.label(everyone) }
                        // With reasons A and B, a group-only grant gets share_via_group formatted
                        // with "A, B", while a direct grant that is also covered by those groups
                        // gets share_also_via_group.
                        Text(
                            stringResource(if (groupOnly) R.string.share_via_group else R.string.share_also_via_group, names),
                            fontSize = 11.sp, color = CueColors.faint, maxLines = 2, overflow = TextOverflow.Ellipsis,
                        )
                    } else if (groupOnly) {
                        // A group-only grant with an empty reasons list still says it comes from a
                        // group, without naming one.
                        Text(stringResource(R.string.share_via_a_group), fontSize = 11.sp, color = CueColors.faint)
                    }
                }
                // The spinner follows busyEmail, so it marks only the row being changed even
                // though peopleBusy disables controls on every row.
                if (model.busyEmail == grant.email) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), color = CueColors.prompt)
                }
                if (groupOnly) {
                    Text(rungLabel(grant.rung), fontSize = 12.sp, color = CueColors.faint, maxLines = 1)
                } else {
                    // The selector is disabled while any people operation runs; each pick launches
                    // changeRung for this grant in the caller's scope.
                    RungSelector(direct.rung, !model.peopleBusy) { rung ->
                        scope.launch { changeRung(model, grant, rung) }
                    }
                    // Remove control for this person.
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .clickableNoRipple { if (!model.peopleBusy) scope.launch { requestRevoke(model, grant) } }
                            .iconButtonLabel(stringResource(R.string.share_remove_person, grant.email))
                            .padding(Spacing.xs),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        XIcon(16.dp, CueColors.faint)
                    }
                }
            }
            // Presentation controls only for direct grants whose rung presents.
            if (!groupOnly && direct.rung.presents) {
                // Receives the direct view, so presentation settings are based on the direct grant
                // rather than any group-derived access.
                PresentControls(model, grant, direct, scope)
            }
        }
    }
}

/**
 * Composable because stringResource needs composition; rung.label is passed to it as a string
 * resource id.
 */
@Composable
fun rungLabel(rung: GrantRung): String = stringResource(rung.label)
