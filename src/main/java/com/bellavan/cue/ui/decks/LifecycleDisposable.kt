/*
 * Cleanup for a Compose disposable effect, run when the effect leaves composition or its keys
 * change. It first detaches the observer from the owner's lifecycle, then stops the store's live
 * updates, so neither outlives the screen.
 */
package com.bellavan.cue.ui.decks

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class LifecycleDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val store: DecksStore,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        store.stopLiveUpdates()
    }
}
