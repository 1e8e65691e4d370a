package com.bellavan.cue.ui.live

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bellavan.cue.R
import com.bellavan.cue.core.AsksApi
import com.bellavan.cue.core.UiText

/**
 * The presenter's live answer flow: Idle -> Sending -> Sent, back to Idle on [reset]. A refused
 * create maps to its recovery phase in [refused]; a rate refusal stays Sending so the caller can
 * wait and retry. Mutable presentation state -> a plain class, not a data class.
 */
class AnswerFlow {
    enum class Phase { Idle, Sending, Sent, Closed, Capped, Gone, Offline, Failed }

    var phase: Phase by mutableStateOf(Phase.Idle)
        private set

    /** A plain-English line for the current phase, or null. */
    var message: UiText? by mutableStateOf(null)
        private set

    /** Seconds until an automatic retry, set only while [phase] is Sending after a rate
     * refusal; null otherwise. */
    var retryInSeconds: Int? by mutableStateOf(null)
        private set

    /** True unless an attempt is in flight or the ask was closed, capped or gone. */
    val editable: Boolean get() = phase == Phase.Idle || phase == Phase.Sent || phase == Phase.Offline || phase == Phase.Failed

    /** Await boundary: clear the stale state while the attempt is in flight. */
    fun began() {
        phase = Phase.Sending
        message = null
        // Clears the countdown from an earlier rate refusal so it is not shown during the retry.
        retryInSeconds = null
    }

    /** The answer was stored. */
    fun stored() {
        phase = Phase.Sent
        message = null
        retryInSeconds = null
    }

    /** The room closed the ask. Capped and Gone outrank Closed. */
    fun roomClosedTheAsk() {
        // Capped and Gone are final for this ask, so a later room-close must not replace them or
        // their message.
        if (phase == Phase.Capped || phase == Phase.Gone) return
        phase = Phase.Closed
        message = null
        retryInSeconds = null
    }

    /** The sheet closed — back to idle. */
    fun reset() {
        phase = Phase.Idle
        message = null
        retryInSeconds = null
    }

    /**
     * Map a refused create to its phase and message. A rate refusal stays Sending and returns
     * the seconds to wait before retrying; every other refusal returns null.
     */
    fun refused(reason: AsksApi.Refusal): Int? {
        var retrySeconds: Int? = null
        when (reason) {
            is AsksApi.Refusal.Rate -> {
                // Stay Sending: the caller waits and retries.
                phase = Phase.Sending
                retrySeconds = reason.seconds
                message = null
            }
            is AsksApi.Refusal.Cap -> {
                phase = Phase.Capped
                message = UiText.Res(R.string.live_answer_capped)
            }
            is AsksApi.Refusal.Gone -> {
                phase = Phase.Gone
                message = UiText.Res(R.string.live_answer_talk_ended)
            }
            is AsksApi.Refusal.Closed -> {
                phase = Phase.Closed
                message = null
            }
            is AsksApi.Refusal.Forbidden -> {
                phase = Phase.Failed
                message = UiText.Res(R.string.live_answer_not_connected)
            }
            is AsksApi.Refusal.Invalid -> {
                phase = Phase.Failed
                message = reason.message
            }
            is AsksApi.Refusal.Unreachable -> {
                phase = Phase.Offline
                message = reason.message
            }
            is AsksApi.Refusal.UnknownAsk -> {
                // An ask the server no longer knows is treated like a closed one: it takes no more
                // answers and shows no message.
                phase = Phase.Closed
                message = null
            }
            is AsksApi.Refusal.State -> {
                // An unexpected state: fail without a message.
                phase = Phase.Failed
                message = null
            }
        }
        // Written once after the when, so every refusal other than Rate clears a stale countdown
        // to null.
        retryInSeconds = retrySeconds
        return retrySeconds
    }
}
