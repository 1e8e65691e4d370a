/*
 * Provides the Reserve section header for the slide sheet list as one shared lambda. It draws a
 * small dim, semibold label marked as an accessibility heading.
 */
package com.bellavan.cue.ui.viewer

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.bellavan.cue.R
import com.bellavan.cue.ui.theme.CueColors
import com.bellavan.cue.ui.theme.Spacing

/**
 * Reserve section header item for the slide sheet list, created once and reused.
 */
@Suppress("ktlint:standard:function-naming")
internal object SlideSheetParts {
    /**
     * Typed as a LazyItemScope extension so it can be passed directly as item content. Two padding
     * calls stack: sm on the left and right, then md above and xs below, so the gap above is
     * larger. The heading semantics let screen readers jump between sections.
     */
    val reserveHeading: @Composable LazyItemScope.() -> Unit = {
        Text(
            stringResource(R.string.slide_sheet_reserve),
            modifier =
                Modifier
                    .padding(horizontal = Spacing.sm)
                    .padding(top = Spacing.md, bottom = Spacing.xs)
                    .semantics { heading() },
            color = CueColors.dim,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
