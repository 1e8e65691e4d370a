/*
 * On dispose, shows the system bars again through the insets controller captured at construction.
 */
package com.bellavan.cue.ui.viewer

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/** Restore the bars on viewer exit. */
internal class ShowSystemBarsOnDispose(
    private val insetsController: WindowInsetsControllerCompat?,
) : DisposableEffectResult {
    override fun dispose() {
        // A null controller leaves the bars as they are.
        insetsController?.show(WindowInsetsCompat.Type.systemBars())
    }
}
