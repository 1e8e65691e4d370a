/*
 * Renders a status string as a small capsule. Case-insensitive matching picks green for published
 * and dim for anything else, and gives known statuses localized labels.
 */
package com.bellavan.cue.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavan.cue.R
import com.bellavan.cue.core.uiLocale

/** Published vs draft pill; any other status is shown as given. */
@Composable
fun StatusBadge(status: String, modifier: Modifier = Modifier) {
    // "Published" and "PUBLISHED" both match; unknown statuses keep their original text and casing
    // until the uppercase below.
    val normalized = status.lowercase()
    val color = if (normalized == "published") CueColors.okGreen else CueColors.dim
    val label = when (normalized) {
        "published" -> stringResource(R.string.share_published)
        "draft" -> stringResource(R.string.viewer_draft_pill)
        else -> status
    }
    // The label is uppercased with the app's UI locale rather than the device default. The fill
    // (14% alpha) and border (35% alpha) reuse the text colour.
    Text(
        label.uppercase(uiLocale()),
        modifier = modifier
            .background(color.copy(alpha = 0.14f), CircleShape)
            .border(0.5.dp, color.copy(alpha = 0.35f), CircleShape)
            .padding(horizontal = 8.dp, vertical = 3.dp),
        color = color,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 0.5.sp,
    )
}
