/*
 * Casts a deck to a screen through the model, passing the returned string to onPresent on success
 * or showing refusal text on failure.
 */
package com.bellavan.cue.ui.screens

import androidx.compose.runtime.MutableState
import com.bellavan.cue.core.Deck
import com.bellavan.cue.core.UiText

internal suspend fun castDeckToScreen(
    model: ScreenFleetModel,
    screenId: String,
    deck: Deck,
    onPresent: (String, String, Boolean) -> Unit,
    error: MutableState<UiText?>,
    casting: MutableState<Boolean>,
) {
    val cast = model.cast(screenId, deck.id)
    if (cast.isSuccess) {
        // The flag is false here, where the card path passes true.
        onPresent(deck.id, cast.getOrThrow(), false)
    }
    val cause = cast.exceptionOrNull()
    if (cause != null) {
        error.value = refusalText(cause)
        casting.value = false
    }
}
