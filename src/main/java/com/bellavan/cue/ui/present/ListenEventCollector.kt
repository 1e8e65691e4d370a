package com.bellavan.cue.ui.present

import com.bellavan.cue.core.RoomEvent
import kotlinx.coroutines.flow.FlowCollector

/** Applies one live Listen-session event to the model. */
class ListenEventCollector(private val model: PresentModel) : FlowCollector<RoomEvent> {
    override suspend fun emit(value: RoomEvent) {
        // Each event is handled fully before the next one is emitted.
        model.handle(value)
    }
}
