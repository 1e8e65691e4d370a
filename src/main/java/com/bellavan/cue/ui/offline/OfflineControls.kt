package com.bellavan.cue.ui.offline

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bellavan.cue.R
import com.bellavan.cue.core.UiText
import com.bellavan.cue.core.offline.OfflineDeckState
import com.bellavan.cue.ui.LocalAppGraph
import com.bellavan.cue.ui.XIcon
import com.bellavan.cue.ui.clickableNoRipple
import com.bellavan.cue.ui.theme.CueColors
import com.bellavan.cue.ui.theme.Spacing
import com.bellavan.cue.ui.theme.cardSurface

import kotlinx.coroutines.launch

/**
 * "Keep offline" toggle row — a labelled row with a [Switch] for the deck's offline pin. A small
 * status line sits under the label (the steady-state line or a failure note).
 * Self-contained: takes only the deck id and pulls the offline store from the app graph, so host
 * screens don't need to thread callbacks.
 */
@Composable
fun OfflineToggleRow(deckId: String, modifier: Modifier = Modifier) {
    val offline = LocalAppGraph.current.offlineStore
    val scope = rememberCoroutineScope()
    val states by offline.states.collectAsState()
    // Keyed on deckId so a busy flag or failure note from one deck never carries over when the row
    // is reused for another deck.
    var working by remember(deckId) { mutableStateOf(false) }
    var failure by remember(deckId) { mutableStateOf<UiText?>(null) }

    // A deck with no entry in the states map is treated as NotStored.
    val state = states[deckId] ?: OfflineDeckState.NotStored
    // The switch is bound to this value rather than the tapped value, so it moves only when the
    // store reports the new pin state.
    val pinned = offline.isPinned(deckId)

    Column(
        modifier = modifier
            .fillMaxWidth()
            .cardSurface()
            .padding(Spacing.md),
        verticalArrangement = Arrangement.spacedBy(Spacing.xs),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            DownloadCircleIcon(size = 18.dp, tint = CueColors.prompt)
            Spacer(Modifier.width(Spacing.sm))
            Text(
                stringResource(R.string.offline_keep),
                modifier = Modifier.weight(1f),
                color = CueColors.ivory,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // A tap while `working` is true is ignored, backing up the disabled state against taps
            // already queued.
            Switch(
                checked = pinned,
                onCheckedChange = { on ->
                    if (working) return@Switch
                    working = true
                    failure = null
                    scope.launch {
                        // The row's busy state is cleared only after setPinned returns, so the
                        // switch stays disabled for the whole call.
                        val outcome = offline.setPinned(deckId, on)
                        // Only a failed pin is reported; the outcome of unpinning is dropped.
                        if (on) failure = OfflineStatus.failure(outcome)
                        working = false
                    }
                },
                // Lock the switch while its work is in flight so a second tap can't race the first.
                enabled = !working,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = CueColors.house,
                    checkedTrackColor = CueColors.prompt,
                ),
            )
        }
        // The status line sits under the row so the switch keeps a fixed width. A transient
        // failure overrides the steady-state line; it clears on the next toggle.
        (failure ?: OfflineStatus.line(state))?.let { notice ->
            Text(
                notice.resolve(),
                color = if (failure != null) CueColors.tally else CueColors.dim,
                fontSize = 13.sp,
            )
        }
    }
}

/** Quiet idle-deck cue for an offline-owned deck — a download glyph with a short label. */
@Composable
fun OfflinePill() {
    // Resolved here because stringResource is composable and cannot be called inside the semantics
    // block.
    val a11y = stringResource(R.string.offline_kept_a11y)
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(50)) // a pill
            .background(CueColors.dim.copy(alpha = 0.14f))
            .padding(horizontal = Spacing.sm, vertical = 2.dp)
            .semantics(mergeDescendants = false) { contentDescription = a11y },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        DownloadCircleIcon(size = 10.dp, tint = CueColors.dim)
        Spacer(Modifier.width(4.dp))
        Text(
            stringResource(R.string.offline_pill),
            color = CueColors.dim,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/** The first-run notice about the offline cache, with a dismiss button. */
@Composable
fun OfflineFirstRunNotice(onDismiss: () -> Unit) {
    // Resolved outside the semantics block, which is not composable.
    val dismissLabel = stringResource(R.string.common_dismiss)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Spacing.lg, vertical = Spacing.xs)
            .clip(RoundedCornerShape(10.dp))
            .background(CueColors.prompt.copy(alpha = 0.10f))
            .padding(start = Spacing.md, top = Spacing.sm, end = Spacing.sm, bottom = Spacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        DownloadCircleIcon(size = 16.dp, tint = CueColors.prompt)
        Spacer(Modifier.width(Spacing.sm))
        Text(
            stringResource(R.string.offline_first_run),
            modifier = Modifier.weight(1f),
            color = CueColors.dim,
            fontSize = 12.sp,
        )
        // The outer padding separates the button from the text. The inner padding lies inside the
        // click area, so the 14dp icon gets a larger touch target.
        Box(
            modifier = Modifier
                .padding(start = Spacing.sm)
                .clickableNoRipple(onDismiss)
                .padding(Spacing.xs)
                .semantics(mergeDescendants = false) { contentDescription = dismissLabel },
        ) { XIcon(size = 14.dp, tint = CueColors.dim) }
    }
}

/**
 * A download mark — a ring enclosing a down-arrow — drawn so the color always tracks the given
 * tint. The glyph is exactly [size].
 */
@Composable
fun DownloadCircleIcon(size: Dp = 18.dp, tint: Color = CueColors.prompt, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier.size(size)) {
        // Draw on a 24-unit viewbox, scaled to the canvas.
        val unit = this.size.width / 24f
        val stroke = Stroke(width = 2f * unit, cap = StrokeCap.Round, join = StrokeJoin.Round)
        // The surrounding ring.
        drawArc(
            color = tint,
            startAngle = 0f,
            sweepAngle = 360f,
            useCenter = false,
            topLeft = Offset(2.5f * unit, 2.5f * unit),
            size = Size(19f * unit, 19f * unit),
            style = stroke,
        )
        // The down-arrow stem.
        drawLine(
            color = tint,
            start = Offset(12f * unit, 7f * unit),
            end = Offset(12f * unit, 16f * unit),
            strokeWidth = 2f * unit,
            cap = StrokeCap.Round,
        )
        // The down-arrow head.
        val head = Path().apply {
            // The head's tip at (12, 16) meets the stem's end, so the round joins merge into one
            // point.
            moveTo(8f * unit, 12f * unit)
            lineTo(12f * unit, 16f * unit)
            lineTo(16f * unit, 12f * unit)
        }
        drawPath(head, color = tint, style = stroke)
    }
}
