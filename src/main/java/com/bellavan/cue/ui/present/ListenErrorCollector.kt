package com.bellavan.cue.ui.present

import com.bellavan.cue.core.UiText
import kotlinx.coroutines.flow.FlowCollector

/** Surfaces a Listen command failure through the model. */
class ListenErrorCollector(private val model: PresentModel) : FlowCollector<UiText?> {
    override suspend fun emit(value: UiText?) {
        // Each failure replaces the previous one, so only the latest is shown.
        model.commandError = value
    }
}
