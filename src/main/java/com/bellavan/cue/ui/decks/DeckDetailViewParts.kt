package com.bellavan.cue.ui.decks

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.bellavan.cue.R
import com.bellavan.cue.ui.theme.CueColors

/** Composable singletons for DeckDetailView. */
internal object DeckDetailViewParts {

    /** View button label, in the default label color. */
    internal val viewLabel: @Composable RowScope.() -> Unit = {
        ActionLabel(
            text = stringResource(R.string.decks_detail_view),
        )
    }

    /** Share-access button label. */
    internal val shareAccessLabel: @Composable RowScope.() -> Unit = {
        ActionLabel(
            text = stringResource(R.string.decks_detail_share_access),
            color = CueColors.prompt,
        )
    }
}
