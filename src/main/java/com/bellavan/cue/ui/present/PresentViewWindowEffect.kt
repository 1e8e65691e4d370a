/*
 * Disposable effect result that, on disposal, clears the keep-screen-on flag from the window if
 * there is one, then tears down the presenter model.
 */
package com.bellavan.cue.ui.present

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

internal class PresentViewWindowEffect(
    private val window: Window?,
    private val model: PresentModel,
) : DisposableEffectResult {
    override fun dispose() {
        window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        model.teardown()
    }
}
