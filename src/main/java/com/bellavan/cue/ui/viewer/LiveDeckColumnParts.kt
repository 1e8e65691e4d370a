/*
 * Holds the icon slot lambdas for the live deck column on an object, so each is built once and
 * reused. All draw in ivory, at 18 or 20 dp.
 */
package com.bellavan.cue.ui.viewer

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.bellavan.cue.ui.EllipsisIcon
import com.bellavan.cue.ui.GlobeIcon
import com.bellavan.cue.ui.XIcon
import com.bellavan.cue.ui.theme.CueColors

/**
 * LiveDeckColumn icon slot lambdas, created once and reused across recompositions.
 */
@Suppress("ktlint:standard:function-naming")
internal object LiveDeckColumnParts {
    val xIcon = @Composable { XIcon(18.dp, CueColors.ivory) }

    /**
     * Same glyph, size and color as xIcon, held as a separate instance.
     */
    val xIcon2 = @Composable { XIcon(18.dp, CueColors.ivory) }

    val globeIcon = @Composable { GlobeIcon(20.dp, CueColors.ivory) }

    val ellipsisIcon = @Composable { EllipsisIcon(20.dp, CueColors.ivory) }
}
