package com.bellavan.cue.ui.present

import com.bellavan.cue.core.RoomClient
import kotlinx.coroutines.flow.FlowCollector

/** Mirrors the Listen session's link status; a failure makes the model ready again. */
class ListenStatusCollector(private val model: PresentModel) : FlowCollector<RoomClient.Status> {
    override suspend fun emit(value: RoomClient.Status) {
        model.connected = value == RoomClient.Status.Connected
        // Every status other than Connected ends reclaiming, Failed included.
        if (!model.connected) model.reclaiming = false
        // Only Failed makes the model ready again, not other disconnected states.
        if (value == RoomClient.Status.Failed) model.becomeReady()
    }
}
