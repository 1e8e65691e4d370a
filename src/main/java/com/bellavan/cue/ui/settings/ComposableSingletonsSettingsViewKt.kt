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
internal object ComposableSingletonsSettingsViewKt {
    /**
     * Literal text rather than a string resource, so it shows untranslated in every locale.
     */
    internal val `lambda_861289469`: @Composable () -> Unit = @Composable {
        Text(
            "https://www.example",
            color = CueColors.faint,
        )
    }

    /**
     * The RowScope receiver fits a Material3 button's content slot. This has the same text as
     * lambda_1666423989 but is SemiBold, so a label change must be made in both.
     */
    internal val `lambda1194963074`: @Composable RowScope.() -> Unit = @Composable {
        Text(
            stringResource(R.string.settings_sign_out),
            fontWeight = FontWeight.SemiBold,
            color = CueColors.tally,
        )
    }

    internal val `lambda_1666423989`: @Composable RowScope.() -> Unit = @Composable {
        Text(
            stringResource(R.string.settings_sign_out),
            color = CueColors.tally,
        )
    }

    /**
     * This is identical to lambda1022459288 but is a separate instance, so edits here do not
     * change that label.
     */
    internal val `lambda1535908105`: @Composable RowScope.() -> Unit = @Composable {
        Text(
            stringResource(R.string.common_cancel),
            color = CueColors.prompt,
        )
    }

    internal val `lambda902292196`: @Composable () -> Unit = @Composable {
        Text(
            stringResource(R.string.settings_sign_out_confirm),
            color = CueColors.ivory,
        )
    }

    /**
     * Like lambda1194963074 this is SemiBold, while lambda160625686 uses the default weight.
     */
    internal val `lambda1189368928`: @Composable RowScope.() -> Unit = @Composable {
        Text(
            stringResource(R.string.settings_offline_remove_all),
            fontWeight = FontWeight.SemiBold,
            color = CueColors.tally,
        )
    }

    internal val `lambda160625686`: @Composable RowScope.() -> Unit = @Composable {
        Text(
            stringResource(R.string.common_remove),
            color = CueColors.tally,
        )
    }

    internal val `lambda1022459288`: @Composable RowScope.() -> Unit = @Composable {
        Text(
            stringResource(R.string.common_cancel),
            color = CueColors.prompt,
        )
    }

    internal val `lambda1352180189`: @Composable () -> Unit = @Composable {
        Text(
            stringResource(R.string.settings_offline_remove_all_confirm),
            color = CueColors.ivory,
        )
    }

    /**
     * Drawn dimmer than the ivory confirm text.
     */
    internal val `lambda1783096990`: @Composable () -> Unit = @Composable {
        Text(
            stringResource(R.string.settings_offline_remove_all_body),
            color = CueColors.dim,
        )
    }
}
