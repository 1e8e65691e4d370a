/*
 * Holds ready-made Compose slot contents for the screens UI: text labels, spinners and empty
 * fillers, all tinted with CueColors. Each is an object property, so one lambda instance is
 * created once and passed to every caller.
 */
package com.bellavan.cue.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.bellavan.cue.R
import com.bellavan.cue.ui.theme.CueColors

/**
 * Shared composable lambdas used by the screens UI.
 */
internal object ScreensViewParts {

    val progressIndicator: @Composable () -> Unit = {
        CircularProgressIndicator(color = CueColors.prompt)
    }

    /**
     * The RowScope receiver makes this fit slots that take row content, such as a button body;
     * stringResource resolves the label each time it is composed.
     */
    val retryText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.common_retry), color = CueColors.prompt)
    }

    val scanScreenText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.screens_scan_a_screen), color = CueColors.prompt)
    }

    // Empty top bar content
    val topBarSpacerA: @Composable RowScope.() -> Unit = {}

    val emailPlaceholder: @Composable () -> Unit = {
        Text(stringResource(R.string.screens_email_placeholder), color = CueColors.faint)
    }

    /**
     * Emits the spinner and its caption as two sibling nodes with no wrapping layout, so the
     * caller's container decides whether they stack or sit side by side.
     */
    val castingProgress: @Composable () -> Unit = {
        CircularProgressIndicator(color = CueColors.prompt)
        Text(stringResource(R.string.screens_casting), color = CueColors.dim, fontSize = 15.sp)
    }

    // Empty top bar content
    val topBarSpacerB: @Composable RowScope.() -> Unit = {}

    val pickAnotherDeckText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.screens_pick_another_deck), color = CueColors.prompt)
    }

    // Empty top bar content
    val topBarSpacerC: @Composable RowScope.() -> Unit = {}

    /**
     * Same two-node shape as castingProgress, so the parent layout again controls placement.
     */
    val claimingProgress: @Composable () -> Unit = {
        CircularProgressIndicator(color = CueColors.prompt)
        Text(stringResource(R.string.screens_claiming), color = CueColors.dim, fontSize = 15.sp)
    }

    val openThisScreenText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.screens_open_this_screen), color = CueColors.prompt)
    }

    val closeText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.common_close), color = CueColors.prompt)
    }
}
