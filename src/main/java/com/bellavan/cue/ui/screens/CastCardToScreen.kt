/*
 * Casts a shelf card to a screen through the model's shared cast, passing the returned string to
 * onPresent on success or showing refusal text on failure.
 */
package com.bellavan.cue.ui.screens

import androidx.compose.runtime.MutableState
import com.bellavan.cue.core.UiText
import com.bellavan.cue.ui.decks.ShelfCard

internal suspend fun castCardToScreen(
    model: ScreenFleetModel,
    screenId: String,
    card: ShelfCard,
    onPresent: (String, String, Boolean) -> Unit,
    error: MutableState<UiText?>,
    casting: MutableState<Boolean>,
) {
    val cast = model.castShared(screenId, card.id)
    if (cast.isSuccess) {
        onPresent(card.id, cast.getOrThrow(), true)
    }
    val cause = cast.exceptionOrNull()
    if (cause != null) {
        error.value = refusalText(cause)
        // Only the failure path resets casting here.
        casting.value = false
    }
}
