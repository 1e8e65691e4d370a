package com.bellavan.cue.ui.scan

import com.bellavan.cue.core.Deck
import com.bellavan.cue.core.UiText
import com.bellavan.cue.ui.decks.ShelfCard

/** The deck list's load state. [Loaded.shared] defaults to no shared cards. */
private sealed interface DecksLoad {
    data object Loading : DecksLoad
    /**
     * Loaded(decks) alone means no shared cards.
     */
    data class Loaded(val decks: List<Deck>, val shared: List<ShelfCard> = emptyList()) : DecksLoad
    data class Failed(val message: UiText) : DecksLoad
}
