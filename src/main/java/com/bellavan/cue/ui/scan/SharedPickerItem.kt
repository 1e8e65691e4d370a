package com.bellavan.cue.ui.scan

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.bellavan.cue.ui.decks.ShelfCard

/**
 * Renders one shared-shelf row; tapping it reports that row's card to onPickShared.
 */
private class SharedPickerItem(
    private val items: List<ShelfCard>,
    private val onPickShared: (ShelfCard) -> Unit,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must lie within items, or this lookup throws.
        val card = items[index]
        // Keep the same click callback across recompositions while onPickShared and card are unchanged.
        val onClick = remember(onPickShared, card) { { onPickShared(card) } }
        SharedPickRow(card, onClick)
    }
}
