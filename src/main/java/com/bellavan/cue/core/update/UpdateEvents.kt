package com.bellavan.cue.core.update

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Publishes install outcomes. Replay = 1 so a collector that subscribes late still sees the latest one.
 */
object UpdateEvents {
    private val _events = MutableSharedFlow<UpdateInstallEvent>(replay = 1, extraBufferCapacity = 8)
    val events: SharedFlow<UpdateInstallEvent> = _events
    /**
     * tryEmit never suspends; if slow collectors leave the buffer full, the event is dropped.
     */
    fun publish(event: UpdateInstallEvent) { _events.tryEmit(event) }
}
