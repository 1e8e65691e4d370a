/*
 * Draws a tappable answer control: a circle that bounces each time `pulse` changes, a badge with
 * the `owed` count, and a caption. The caller owns both inputs. Moving `pulse` to a new nonzero
 * value replays the bounce, and `owed` decides whether the badge is drawn and what state is
 * announced. A tap anywhere in the column calls `onClick`.
 */
package com.bellavan.cue.ui.live

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavan.cue.R
import com.bellavan.cue.ui.clickableNoRipple
import com.bellavan.cue.ui.theme.CueColors

// The answer button: a pulsing circle with a raised-hand icon, an optional
// count badge, and a caption.
@Composable
internal fun AnswerButton(owed: Int, pulse: Int, onClick: () -> Unit) {
    // `remember` keeps this value across recompositions, and it starts at 1 so nothing is scaled
    // until a pulse arrives.
    val scale = remember { Animatable(1f) }
    // On each new pulse, briefly enlarge the button and settle back.
    LaunchedEffect(pulse) {
        // A `pulse` of 0 means no bounce. The effect only restarts when `pulse` changes, so
        // repeating the same value does not bounce again. A change mid-animation cancels the
        // running one and resumes from the current scale.
        if (pulse == 0) return@LaunchedEffect
        // The full bounce takes 500 ms: 180 ms up to 1.18, then 320 ms back to 1.
        scale.animateTo(1.18f, tween(180))
        scale.animateTo(1f, tween(320))
    }

    // `stringResource` is composable, so it must be read here rather than inside the
    // non-composable semantics block.
    val answerDescription = stringResource(R.string.live_answer_button_a11y)
    Column(
        modifier = Modifier
            .widthIn(min = 64.dp)
            .clickableNoRipple(onClick)
            .clearAndSetSemantics {
                // `clearAndSetSemantics` drops the children's semantics, so the badge and caption
                // texts are not read separately. A screen reader hears this description with
                // `owed` as its state, including "0".
                contentDescription = answerDescription
                stateDescription = owed.toString()
                role = Role.Button
            },
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(44.dp)
                .graphicsLayer {
                    // The scaling happens only at draw time, so the layout stays 44 dp and nothing
                    // around it shifts during the bounce.
                    scaleX = scale.value
                    scaleY = scale.value
                },
        ) {
            // Circular chip with a hand-raise glyph.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(CircleShape)
                    .background(CueColors.prompt),
                contentAlignment = Alignment.Center,
            ) {
                RaisedHandIcon(size = 20.dp, tint = CueColors.house)
            }
            // Owed-answer count badge.
            if (owed > 0) {
                // The badge sits 4 dp right of and above the circle's top-end corner.
                // `RoundedCornerShape(50)` means 50 percent corners, so one digit gives a 17 dp
                // circle, and more digits widen it into a pill.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = 4.dp, y = (-4).dp)
                        .heightIn(min = 17.dp)
                        .widthIn(min = 17.dp)
                        .clip(RoundedCornerShape(50))
                        .background(CueColors.ivory)
                        .padding(horizontal = 5.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "$owed",
                        color = CueColors.house,
                        fontSize = 10.5.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
        Text(
            text = stringResource(R.string.live_answer_button),
            color = CueColors.prompt,
            fontSize = 10.5.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}
