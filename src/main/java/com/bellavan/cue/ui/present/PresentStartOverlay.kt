/*
 * Shows a waiting state. Before the slide is shown it only renders the caller's spinner.
 * Afterwards it dims the whole screen, swallows every touch beneath it and shows a bottom pill
 * with a small progress ring and a connecting message.
 */
package com.bellavan.cue.ui.present

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bellavan.cue.R
import com.bellavan.cue.ui.theme.CueColors
import com.bellavan.cue.ui.theme.Spacing

@Composable
fun PanesMountedOverlay(slideShown: Boolean, spinner: @Composable () -> Unit) {
    // The spinner lambda is invoked only while slideShown is false, so the dimmed layer and the
    // spinner never appear together.
    if (!slideShown) {
        spinner()
    } else {
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(0.25f))
                // Consume every pointer event so nothing underneath receives touches.
                .pointerInput(Unit) {
                    // The loop never returns on its own. It ends when the pointerInput coroutine
                    // is cancelled, and with the constant key Unit that happens only when this Box
                    // leaves composition.
                    awaitPointerEventScope {
                        while (true) {
                            val event = awaitPointerEvent()
                            // Every change is consumed, including moves and releases, not just
                            // presses. Other handlers that check consumption then ignore the whole
                            // gesture.
                            event.changes.forEach { it.consume() }
                        }
                    }
                },
            contentAlignment = Alignment.TopStart
        ) {
            // The inset and bottom padding come before clip and background, so the pill sits above
            // the navigation bar. RoundedCornerShape(50) means 50 percent corners, which makes
            // both ends fully round.
            Row(
                Modifier
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .padding(bottom = Spacing.xl)
                    .clip(RoundedCornerShape(50))
                    .background(CueColors.stage.copy(0.92f))
                    .padding(horizontal = Spacing.md, vertical = Spacing.sm)
                    .semantics { liveRegion = LiveRegionMode.Polite },
                horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // No progress value is passed, so the ring spins indeterminately.
                CircularProgressIndicator(
                    Modifier.size(14.dp), color = CueColors.prompt, strokeWidth = 1.5.dp
                )
                Text(
                    stringResource(R.string.present_step_connecting), color = CueColors.ivory,
                    fontSize = 13.sp, fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}
