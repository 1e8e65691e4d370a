package com.bellavan.cue.ui.author

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.bellavan.cue.R
import com.bellavan.cue.ui.theme.CueColors

/** Composable lambdas hoisted out of [NewDeckView], one per fixed caption. */
object NewDeckViewParts {

    /** Placeholder list item shown while the job is warming up. */
    internal var warmingUpPlaceholder: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.author_warming_up),
            color = CueColors.faint,
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace
        )
    }

    /** Caption of the button that opens the finished deck. */
    internal var openDeckLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.author_open_deck),
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    /** Caption of the back button. */
    internal var backLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.common_back))
    }

    /** Caption of the outlined close button. */
    internal var closeLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.common_close),
            color = CueColors.prompt
        )
    }
}
