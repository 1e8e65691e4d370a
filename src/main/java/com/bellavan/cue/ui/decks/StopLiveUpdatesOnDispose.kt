/*
 * Effect cleanup that only stops the store's live updates and detaches no lifecycle observer.
 */
package com.bellavan.cue.ui.decks

import androidx.compose.runtime.DisposableEffectResult

private class StopLiveUpdatesOnDispose(
    private val store: DecksStore,
) : DisposableEffectResult {
    override fun dispose() {
        store.stopLiveUpdates()
    }
}
