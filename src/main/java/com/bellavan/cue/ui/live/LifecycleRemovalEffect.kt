package com.bellavan.cue.ui.live

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Removes the lifecycle observer from its owner when the effect leaves composition. */
internal class LifecycleRemovalEffect(
    private val owner: LifecycleOwner, private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Without this removal, the owner keeps the observer, and everything it captures, after the
     * screen has left composition.
     */
    override fun dispose() = owner.lifecycle.removeObserver(observer)
}
