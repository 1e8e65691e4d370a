/*
 * Keeps the slot content for the deck viewer as composable lambdas on an object, so each lambda is
 * built once and the same instance is passed on every recomposition. Icon slots draw a fixed glyph
 * in ivory at 20 dp, or 18 dp for the close and share icons. Text slots look up their string
 * resource when composed.
 */
package com.bellavan.cue.ui.viewer

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.bellavan.cue.R
import com.bellavan.cue.ui.ChevronLeftIcon
import com.bellavan.cue.ui.ChevronRightIcon
import com.bellavan.cue.ui.DeckIconButton
import com.bellavan.cue.ui.EllipsisIcon
import com.bellavan.cue.ui.GlobeIcon
import com.bellavan.cue.ui.ShareIcon
import com.bellavan.cue.ui.XIcon
import com.bellavan.cue.ui.theme.CueColors

/**
 * DeckViewerView slot lambdas, created once and reused across recompositions.
 */
@Suppress("ktlint:standard:function-naming")
internal object DeckViewerViewParts {
    /**
     * The click handler is a parameter, not captured, so one instance serves any caller.
     */
    val overflowAnchor = @Composable { onClick: () -> Unit -> LiveOverflowAnchor(onClick) }

    val chevronLeftIcon = @Composable { ChevronLeftIcon(20.dp, CueColors.ivory) }

    val chevronRightIcon = @Composable { ChevronRightIcon(20.dp, CueColors.ivory) }

    val xIcon = @Composable { XIcon(18.dp, CueColors.ivory) }

    val globeIcon = @Composable { GlobeIcon(20.dp, CueColors.ivory) }

    val shareIcon = @Composable { ShareIcon(18.dp, CueColors.ivory) }

    /**
     * The lambda reads ellipsisIcon only when it runs, after the object has finished initializing,
     * so the later declaration is already set. If it read the property during initialization
     * instead, it would get null.
     */
    val deckMoreButton =
        @Composable
        { onClick: () -> Unit ->
            DeckIconButton(
                onClick = onClick,
                contentDescription = stringResource(R.string.common_more),
                icon = DeckViewerViewParts.ellipsisIcon,
            )
        }

    val ellipsisIcon = @Composable { EllipsisIcon(20.dp, CueColors.ivory) }

    val shareLinkText =
        @Composable { Text(stringResource(R.string.viewer_share_link)) }

    val talksText =
        @Composable { Text(stringResource(R.string.viewer_talks)) }

    /**
     * Same glyph, size and color as chevronLeftIcon, but held as a separate lambda instance.
     */
    val chevronLeftIcon2 = @Composable { ChevronLeftIcon(20.dp, CueColors.ivory) }

    val chevronRightIcon2 = @Composable { ChevronRightIcon(20.dp, CueColors.ivory) }
}
