/*
 * Outcomes of an update install, published to collectors through UpdateEvents.
 */
package com.bellavan.cue.core.update

import com.bellavan.cue.core.UiText

sealed interface UpdateInstallEvent {
    data object Success : UpdateInstallEvent
    data object Cancelled : UpdateInstallEvent
    data class Failure(val message: UiText) : UpdateInstallEvent
}
