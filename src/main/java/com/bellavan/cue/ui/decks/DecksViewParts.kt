/*
 * Holds DecksView's fixed UI pieces as composable lambdas kept in vals of one object, so each
 * lambda is built once and reused by every caller instead of being written inline. The receiver
 * types show where each piece goes: the three section headers run in a lazy list item, the retry
 * label in a button's row, and the loading indicator and empty state in any composable slot. Each
 * text is read with stringResource when the lambda composes, so it follows the current locale.
 */
package com.bellavan.cue.ui.decks

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.bellavan.cue.R
import com.bellavan.cue.ui.SectionHeader
import com.bellavan.cue.ui.theme.CueColors
import com.bellavan.cue.ui.theme.Spacing

/** Composable singletons for DecksView. */
internal object DecksViewParts {

    /** Loading indicator. */
    internal val loadingIndicator: @Composable () -> Unit = {
        CircularProgressIndicator(
            modifier = Modifier,
            color = CueColors.prompt,
        )
    }

    /** "Pinned" section header. */
    internal val pinnedHeader: @Composable LazyItemScope.() -> Unit = {
        SectionHeader(
            title = stringResource(R.string.decks_section_pinned),
        )
    }

    /** "Mine" section header. */
    internal val mineHeader: @Composable LazyItemScope.() -> Unit = {
        SectionHeader(
            title = stringResource(R.string.decks_section_mine),
        )
    }

    /** "Shared" section header. */
    internal val sharedHeader: @Composable LazyItemScope.() -> Unit = {
        SectionHeader(
            title = stringResource(R.string.decks_section_shared),
        )
    }

    /** Decks-list empty-state surface (empty title + empty body copy). */
    internal val emptyState: @Composable () -> Unit = {
        Column(
            modifier = Modifier.padding(Spacing.xl),
            verticalArrangement = Arrangement.spacedBy(Spacing.sm),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The title comes first in the column, so it sits above the body, with the column's
            // Spacing.sm gap between them; its larger size and SemiBold weight set it apart from
            // the body.
            Text(
                text = stringResource(R.string.decks_empty_title),
                color = CueColors.ivory,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The body uses the dim color and a smaller 15 sp size to rank below the 20 sp title,
            // and the column's center alignment keeps both texts centered.
            Text(
                text = stringResource(R.string.decks_empty_body),
                color = CueColors.dim,
                fontSize = 15.sp,
            )
        }
    }

    /** Retry button label. */
    internal val retryLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.common_retry),
            color = CueColors.prompt,
        )
    }
}
