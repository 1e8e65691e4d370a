/*
 * Renders a list section title as a small, dim, letter-spaced heading. Its padding is large on the
 * start, top and end but small at the bottom, so the title sits close to the rows it names.
 */
package com.bellavan.cue.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.bellavan.cue.core.uiLocale
import com.bellavan.cue.ui.theme.CueColors
import com.bellavan.cue.ui.theme.Spacing

/** An upper-cased list section title (upper-cased in the UI locale), spoken as a heading. */
@Composable
fun SectionHeader(title: String, modifier: Modifier = Modifier) {
    // The heading semantics let screen readers jump from section to section, and the upper-cased
    // text is what they read aloud.
    Text(
        title.uppercase(uiLocale()),
        modifier = modifier
            .padding(start = Spacing.lg, top = Spacing.lg, end = Spacing.lg, bottom = Spacing.sm)
            .semantics { heading() },
        color = CueColors.dim,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 0.8.sp,
    )
}
