/*
 * Two composables for the deck share screen: a top bar with a back control and title, and a
 * failure state with a message and a retry button. Neither holds state of its own; the back
 * action, model and coroutine scope all come from the caller, and retry hands the reload to that
 * scope.
 */
package com.bellavan.cue.ui.share

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavan.cue.R
import com.bellavan.cue.ui.ChevronLeftIcon
import com.bellavan.cue.ui.clickableNoRipple
import com.bellavan.cue.ui.iconButtonLabel
import com.bellavan.cue.ui.theme.CueColors
import com.bellavan.cue.ui.theme.Spacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ShareTopBar(onBack: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(CueColors.house)
            .padding(horizontal = Spacing.md, vertical = Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Back chevron.
        Box(
            Modifier
                .clip(RoundedCornerShape(8.dp))
                .clickableNoRipple(onBack)
                .iconButtonLabel(stringResource(R.string.common_back))
                .padding(Spacing.xs),
        ) {
            ChevronLeftIcon(size = 24.dp, tint = CueColors.ivory)
        }
        Spacer(Modifier.width(Spacing.sm))
        // A single line keeps the bar at a fixed height when a longer localized title would
        // otherwise wrap.
        Text(stringResource(R.string.share_title), color = CueColors.ivory, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/**
 * The scope must outlive the click, since the reload runs after the handler returns.
 */
@Composable
internal fun ShareFailed(model: DeckShareModel, scope: CoroutineScope) {
    Column(
        Modifier.fillMaxSize().padding(Spacing.xl),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Spacing.lg, Alignment.CenterVertically),
    ) {
        Text(stringResource(R.string.share_load_failed), color = CueColors.dim, fontSize = 15.sp)
        // Keyed on scope and model, so the same click lambda is kept across recompositions and
        // replaced only when either changes. Each click launches the reload on the given scope,
        // so a suspending retry never blocks the click handler.
        val onClick = remember<() -> Unit>(scope, model) { { scope.launch { reloadAfterShareFailure(model) } } }
        OutlinedButton(onClick = onClick, content = DeckShareViewParts.retryLabel)
    }
}
