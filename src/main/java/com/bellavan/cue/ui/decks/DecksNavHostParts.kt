package com.bellavan.cue.ui.decks

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.bellavan.cue.R
import com.bellavan.cue.ui.theme.CueColors

/** Composable singletons for DecksNavHost. */
internal object DecksNavHostParts {

    /** Retry button label. */
    internal val retryLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.common_retry),
            color = CueColors.prompt,
        )
    }
}
