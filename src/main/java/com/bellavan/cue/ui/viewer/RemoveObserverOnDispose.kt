/*
 * Stops the observer from receiving the owner's lifecycle events once Compose disposes the effect.
 */
package com.bellavan.cue.ui.viewer

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Remove the lifecycle observer on dispose. */
internal class RemoveObserverOnDispose(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Otherwise the lifecycle would keep the observer alive.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
