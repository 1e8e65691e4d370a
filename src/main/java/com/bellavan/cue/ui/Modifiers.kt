package com.bellavan.cue.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.LayoutDirection

/**
 * A clickable that fires [onClick] with no ripple/indication. Prefer this over
 * [androidx.compose.ui.Modifier.clickable] when the tap target must look identical to its
 * background.
 */
fun Modifier.clickableNoRipple(onClick: () -> Unit): Modifier = composed {
    // composed gives each call site its own remembered MutableInteractionSource that survives
    // recomposition. Passing indication = null is what removes the ripple.
    this
        .clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
            onClick = onClick,
        )
}

/**
 * Forces [content] into LTR regardless of the surrounding app direction.
 */
@Composable
fun ArtifactDirection(content: @Composable () -> Unit) =
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr, content = content)

/**
 * A `semantics {}` block setting a content description AND an explicit Button role, so screen
 * readers speak the label and announce the element as actionable.
 */
fun Modifier.iconButtonLabel(label: String): Modifier {
    // Plain semantics does not merge descendants, so the label and role describe this node alone.
    return this.semantics {
        this.contentDescription = label
        this.role = Role.Button
    }
}

/**
 * Forces Latin-only controls into LTR so an RTL layout direction can't reorder them.
 */
@Composable
fun LatinInput(
    content: @Composable () -> Unit,
) = CompositionLocalProvider(
    LocalLayoutDirection provides LayoutDirection.Ltr,
    content = content,
)
