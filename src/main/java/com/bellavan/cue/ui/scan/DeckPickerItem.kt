package com.bellavan.cue.ui.scan

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.bellavan.cue.core.Deck

/**
 * Renders one deck-picker row; tapping it reports that row's deck to onPick.
 */
private class DeckPickerItem(
    private val items: List<Deck>,
    private val onPick: (Deck) -> Unit,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must lie within items, or this lookup throws.
        val deck = items[index]
        // Keep the same click callback across recompositions while onPick and deck are unchanged.
        val onClick = remember(onPick, deck) { { onPick(deck) } }
        DeckPickRow(deck, onClick)
    }
}
