/*
 * Calls the audience model's teardown when Compose disposes the effect that returned it.
 */
package com.bellavan.cue.ui.live

import androidx.compose.runtime.DisposableEffectResult

internal class ModelTeardownEffect(private val model: LiveAudienceModel) : DisposableEffectResult {
    override fun dispose() = model.teardown()
}
