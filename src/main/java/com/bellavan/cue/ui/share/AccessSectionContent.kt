package com.bellavan.cue.ui.share

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavan.cue.ui.CheckIcon
import com.bellavan.cue.ui.GlobeIcon
import com.bellavan.cue.ui.LinkIcon
import com.bellavan.cue.ui.PersonKeyIcon
import com.bellavan.cue.ui.clickableNoRipple
import com.bellavan.cue.ui.theme.CueColors
import com.bellavan.cue.ui.theme.Spacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// This part of the share screen's access section: the column of access tier rows
// and the single row that shows one tier's icon, title, subtitle and status.

@Composable
internal fun accessSectionContent(model: DeckShareModel, scope: CoroutineScope) {
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.md)) {
        // Rows follow the enum's declaration order, and LINK is left out entirely when
        // linkTierDisabled.
        AccessTier.entries.forEach { tier ->
            if (tier == AccessTier.LINK && model.linkTierDisabled) return@forEach
            AccessRow(model, tier, scope)
        }
    }
}

@Composable
private fun AccessRow(model: DeckShareModel, tier: AccessTier, scope: CoroutineScope) {
    // model.access holds the wire value, so the tier is matched through tier.wire rather than the
    // enum itself.
    val selected = model.access == tier.wire
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickableNoRipple {
                // Taps do nothing while a change is in flight or on the row already chosen, so
                // only one applyAccess call runs at a time and re-picking the current tier sends
                // nothing.
                if (!model.mutating && !selected) scope.launch { applyAccess(model, tier) }
            },
        horizontalArrangement = Arrangement.spacedBy(Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed 24dp slot around the 20dp icons keeps every row's text starting at the same x.
        Box(Modifier.width(24.dp), contentAlignment = Alignment.Center) {
            when (tier) {
                AccessTier.PUBLIC -> GlobeIcon(20.dp, CueColors.dim)
                AccessTier.GATED -> PersonKeyIcon(20.dp, CueColors.dim)
                AccessTier.LINK -> LinkIcon(20.dp, CueColors.dim)
            }
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(stringResource(tier.title), color = CueColors.ivory, fontSize = 15.sp)
            Text(stringResource(tier.subtitle), color = CueColors.dim, fontSize = 12.sp)
        }
        when {
            // The spinner marks only the tier being requested and wins over the check, while the
            // previously selected row keeps its check until access changes.
            model.mutating && model.pendingAccess == tier.wire ->
                CircularProgressIndicator(
                    Modifier.size(18.dp),
                    color = CueColors.prompt,
                )

            selected -> CheckIcon(18.dp, CueColors.prompt)
        }
    }
}
