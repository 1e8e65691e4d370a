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
object ComposableSingletonsDeckShareViewKt {
    /**
     * The plain cancel label takes its color from the enclosing button, while the cancel label
     * below is explicitly tinted with CueColors.prompt.
     */
    internal val lambda_1261022599: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.common_cancel))
    }

    internal val lambda_1899314839: @Composable () -> Unit = {
        RotateIcon(18.dp, CueColors.prompt)
    }

    internal val lambda1807264183: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.common_cancel), color = CueColors.prompt)
    }

    internal val lambda2030534866: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.common_retry), color = CueColors.prompt)
    }

    internal val lambda2052989883: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.share_present_until_set))
    }

    /**
     * All three action icons use 18 dp and the Prompt tint. Change them together so the row stays
     * consistent.
     */
    internal val lambda449397197: @Composable () -> Unit = {
        CopyIcon(18.dp, CueColors.prompt)
    }

    internal val lambda899549910: @Composable () -> Unit = {
        ShareIcon(18.dp, CueColors.prompt)
    }
}
