/*
 * Draws the app's rounded text button. CueButton takes its fill, border and text colour from one
 * Primary/Secondary flag, lays an optional icon and a one-line title side by side, and reports
 * taps through onClick without a ripple. PrimaryButton is a fixed-style shortcut to it.
 */
package com.bellavan.cue.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavan.cue.ui.theme.CueColors
import com.bellavan.cue.ui.theme.Spacing

/** Primary: the prompt fill. Secondary: a hairline outline on the stage surface. */
enum class CueButtonStyle { Primary, Secondary }

/** A rounded text button with an optional leading icon. */
@Composable
fun CueButton(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: (@Composable () -> Unit)? = null,
    style: CueButtonStyle = CueButtonStyle.Primary,
) {
    // The same shape goes to both clip and border, so the fill, the tap area and the outline all
    // follow one 10dp corner.
    val shape = RoundedCornerShape(10.dp)
    val primary = style == CueButtonStyle.Primary
    // Modifier order matters here: clip comes before background so the fill is rounded, and
    // padding comes last so the inset sits inside the coloured, tappable area rather than around
    // it.
    Row(
        modifier = modifier
            .heightIn(min = 44.dp)
            .clip(shape)
            .background(if (primary) CueColors.prompt else CueColors.stage)
            .border(1.dp, if (primary) CueColors.prompt else CueColors.faint.copy(alpha = 0.35f), shape)
            .clickableNoRipple(onClick)
            .semantics { role = Role.Button }
            .padding(horizontal = Spacing.md, vertical = Spacing.sm),
        horizontalArrangement = Arrangement.spacedBy(Spacing.xs, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With a null icon only the title is laid out, and spacedBy adds no gap for a single
        // child.
        icon?.invoke()
        // maxLines = 1 keeps a long title from wrapping and making the button taller.
        Text(title, color = if (primary) CueColors.house else CueColors.ivory, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/** The primary [CueButton], as the live room's overlays call it. */
@Composable
fun PrimaryButton(title: String, onClick: () -> Unit, modifier: Modifier = Modifier) =
    CueButton(title = title, onClick = onClick, modifier = modifier, style = CueButtonStyle.Primary)
