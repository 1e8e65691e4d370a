/*
 * Models loading a deck's detail as in progress, loaded with its DeckDetail, or failed with no
 * cause attached.
 */
package com.bellavan.cue.ui.decks

import com.bellavan.cue.core.DeckDetail

sealed interface DetailLoad {
    data object Loading : DetailLoad

    data class Loaded(
        val detail: DeckDetail,
    ) : DetailLoad

    data object Failed : DetailLoad
}
