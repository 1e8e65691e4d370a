package com.bellavan.cue.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import com.bellavan.cue.R
import com.bellavan.cue.ui.theme.CueColors

// Shared composable lambdas used as button labels and dialog texts in the settings screen.
@Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming")
internal object SettingsViewParts {
    /**
     * Literal text rather than a string resource, so it shows untranslated in every locale.
     */
    internal val websiteLink: @Composable () -> Unit = @Composable {
        Text(
            "https://www.example",
            color = CueColors.faint,
        )
    }

    /**
     * The RowScope receiver fits a Material3 button's content slot. This has the same text as
     * signOutLabel but is SemiBold, so a label change must be made in both.
     */
    internal val signOutConfirmLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(
            stringResource(R.string.settings_sign_out),
            fontWeight = FontWeight.SemiBold,
            color = CueColors.tally,
        )
    }

    internal val signOutLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(
            stringResource(R.string.settings_sign_out),
            color = CueColors.tally,
        )
    }

    /**
     * This is identical to removeAllCancelLabel but is a separate instance, so edits here do not
     * change that label.
     */
    internal val signOutCancelLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(
            stringResource(R.string.common_cancel),
            color = CueColors.prompt,
        )
    }

    internal val signOutConfirmTitle: @Composable () -> Unit = @Composable {
        Text(
            stringResource(R.string.settings_sign_out_confirm),
            color = CueColors.ivory,
        )
    }

    /**
     * Like signOutConfirmLabel this is SemiBold, while removeAllConfirmLabel uses the default weight.
     */
    internal val removeAllOfflineLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(
            stringResource(R.string.settings_offline_remove_all),
            fontWeight = FontWeight.SemiBold,
            color = CueColors.tally,
        )
    }

    internal val removeAllConfirmLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(
            stringResource(R.string.common_remove),
            color = CueColors.tally,
        )
    }

    internal val removeAllCancelLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(
            stringResource(R.string.common_cancel),
            color = CueColors.prompt,
        )
    }

    internal val removeAllConfirmTitle: @Composable () -> Unit = @Composable {
        Text(
            stringResource(R.string.settings_offline_remove_all_confirm),
            color = CueColors.ivory,
        )
    }

    /**
     * Drawn dimmer than the ivory confirm text.
     */
    internal val removeAllConfirmBody: @Composable () -> Unit = @Composable {
        Text(
            stringResource(R.string.settings_offline_remove_all_body),
            color = CueColors.dim,
        )
    }
}
