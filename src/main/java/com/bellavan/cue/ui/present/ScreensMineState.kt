/*
 * Holds the load of the user's screens as exactly one of three states: loading, a decoded
 * response, or failure text.
 */
package com.bellavan.cue.ui.present

import com.bellavan.cue.core.UiText

internal sealed interface ScreensMineState {
    data object Loading : ScreensMineState

    data class Loaded(val response: ScreensMineResponse) : ScreensMineState

    data class Failed(
        val text: UiText,
    ) : ScreensMineState
}
