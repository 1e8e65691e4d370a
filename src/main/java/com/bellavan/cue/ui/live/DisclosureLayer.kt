/*
 * Draws two overlays for the live audience screen. DisclosureLayer shows a rounded transcription
 * notice near the top while the model's showsDisclosure flag is set, and its ✕ button calls
 * dismissDisclosure on the model to hide it. UnavailableOverlayLayer is a centred column with an
 * icon, a title, a message and a button that hands control back through the caller's onLeave
 * callback.
 */
package com.bellavan.cue.ui.live

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavan.cue.R
import com.bellavan.cue.ui.CueStrings
import com.bellavan.cue.ui.PrimaryButton
import com.bellavan.cue.ui.SignalIcon
import com.bellavan.cue.ui.XIcon
import com.bellavan.cue.ui.clickableNoRipple
import com.bellavan.cue.ui.theme.CueColors
import com.bellavan.cue.ui.theme.Spacing

// Draws the transcription disclosure bar at the top of the live audience screen,
// with its text and a dismiss icon that carries its own click and semantics handling.
@Composable
internal fun DisclosureLayer(
    model: LiveAudienceModel,
    landscape: Boolean,
) {
    // Returning early emits nothing, so once the model clears the flag the whole layer, including
    // its full-size Box, leaves the composition.
    if (!model.showsDisclosure) return
    Box(
        modifier = Modifier.fillMaxSize().padding(start = Spacing.lg, end = Spacing.lg, top = 60.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // widthIn runs before fillMaxWidth, so the row fills the padded width only up to the cap.
        // In landscape it stops at 460dp, and align(TopCenter) centres it. The portrait cap of
        // 10000dp is far wider than the space, so there the bar spans edge to edge inside the lg
        // padding.
        Row(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .widthIn(max = if (landscape) 460.dp else 10000.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(CueColors.stage.copy(alpha = 0.95f))
                .border(0.5.dp, CueColors.faint.copy(alpha = 0.35f), RoundedCornerShape(12.dp))
                .padding(Spacing.md),
            horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
            verticalAlignment = Alignment.Top,
        ) {
            // weight(1f) gives the text all the width the icon leaves, so long text wraps instead
            // of pushing the ✕ off the row.
            Text(
                text = stringResource(R.string.live_transcribed_disclosure),
                color = CueColors.ivory,
                fontSize = 13.sp,
                modifier = Modifier.weight(1f),
            )
            // stringResource is composable, so the label is read here because the semantics lambda
            // below cannot call it.
            val dismissLabel = stringResource(R.string.common_dismiss)
            // The ✕ icon has no text of its own, so give the button an explicit
            // label and role for screen readers.
            Box(
                modifier = Modifier
                    .clickableNoRipple { model.dismissDisclosure() }
                    .semantics {
                        contentDescription = dismissLabel
                        role = Role.Button
                    },
                contentAlignment = Alignment.TopStart,
            ) {
                XIcon(size = 14.dp, tint = CueColors.dim)
            }
        }
    }
}

// ---------------------------------------------------------------------------
// Unavailable overlay.
// ---------------------------------------------------------------------------

@Composable
private fun UnavailableOverlayLayer(onLeave: () -> Unit, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so any size it sets also bounds the background. The
    // background is applied before padding, so it covers the padded area too.
    Column(
        modifier = modifier
            .background(CueColors.stage)
            .padding(Spacing.xl),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        SignalIcon(size = 52.dp, tint = CueColors.signal)
        Spacer(Modifier.height(Spacing.md))
        Text(
            CueStrings.liveUnavailable,
            color = CueColors.ivory, fontWeight = FontWeight.SemiBold,
            fontSize = 16.sp, textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(Spacing.xs))
        Text(
            CueStrings.liveUnavailableMsg,
            color = CueColors.dim, fontSize = 14.sp, textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(Spacing.md))
        // The extra horizontal padding keeps the button narrower than the overlay's text column.
        Box(modifier = Modifier.padding(horizontal = Spacing.lg)) {
            PrimaryButton(title = CueStrings.liveBackToSession, onClick = onLeave)
        }
    }
}
