package com.bellavan.cue.ui.viewer

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import com.bellavan.cue.core.ViewBeacon

/** Close the current beacon, if any, on viewer exit. Reads the state at dispose time, so
 *  whichever beacon is current then is closed. */
internal class CloseBeaconOnDispose(
    private val currentBeacon: State<ViewBeacon?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Beacons replaced in the state before dispose are not closed by this call.
        currentBeacon.value?.close()
    }
}
