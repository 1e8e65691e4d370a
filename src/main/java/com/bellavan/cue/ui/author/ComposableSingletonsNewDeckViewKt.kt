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
object ComposableSingletonsNewDeckViewKt {

    /** Placeholder list item shown while the job is warming up. */
    internal var `lambda$-726219703`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.author_warming_up),
            color = CueColors.faint,
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace
        )
    }

    /** Caption of the button that opens the finished deck. */
    internal var `lambda$-1604065379`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.author_open_deck),
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    /** Caption of the back button. */
    internal var `lambda$255039285`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.common_back))
    }

    /** Caption of the outlined close button. */
    internal var `lambda$820918711`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.common_close),
            color = CueColors.prompt
        )
    }
}
