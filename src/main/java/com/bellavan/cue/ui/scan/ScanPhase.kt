/*
 * A scan phase value is one of four cases, and only Picking and Error carry data.
 */
package com.bellavan.cue.ui.scan

import com.bellavan.cue.core.UiText

/** The scan flow's phases. */
private sealed interface ScanPhase {
    data object Scanning : ScanPhase
    data object Claiming : ScanPhase
    data class Picking(val nonce: String) : ScanPhase
    data class Error(val message: UiText) : ScanPhase
}
