package com.bellavan.cue.ui.share

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.bellavan.cue.R
import com.bellavan.cue.ui.ShareIcon
import com.bellavan.cue.ui.CopyIcon
import com.bellavan.cue.ui.RotateIcon
import com.bellavan.cue.ui.theme.CueColors

/** Shared button labels and action icons of the deck share view. */
object DeckShareViewParts {
    /**
     * The plain cancel label takes its color from the enclosing button, while the cancel label
     * below is explicitly tinted with CueColors.prompt.
     */
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.common_cancel))
    }

    internal val rotateIcon: @Composable () -> Unit = {
        RotateIcon(18.dp, CueColors.prompt)
    }

    internal val promptCancelLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.common_cancel), color = CueColors.prompt)
    }

    internal val retryLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.common_retry), color = CueColors.prompt)
    }

    internal val presentUntilSetLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.share_present_until_set))
    }

    /**
     * All three action icons use 18 dp and the Prompt tint. Change them together so the row stays
     * consistent.
     */
    internal val copyIcon: @Composable () -> Unit = {
        CopyIcon(18.dp, CueColors.prompt)
    }

    internal val shareIcon: @Composable () -> Unit = {
        ShareIcon(18.dp, CueColors.prompt)
    }
}
