/*
 * Disposable effect result that, when disposed, removes the given lifecycle event observer from
 * the owner's lifecycle, so it stops receiving events once the effect leaves.
 */
package com.bellavan.cue.ui.present

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class PresentViewObserverEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
