/*
 * A disposable effect result whose disposal does nothing, for effects with no cleanup.
 */
package com.bellavan.cue.ui.present

import androidx.compose.runtime.DisposableEffectResult

internal class PresentViewEmptyEffect : DisposableEffectResult {
    override fun dispose() {}
}
