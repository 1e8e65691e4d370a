package com.bellavan.cue.ui.present

import android.util.Log
import com.bellavan.cue.core.CueApiException
import com.bellavan.cue.core.RoomCommandPolicy
import java.util.concurrent.CancellationException

/**
 * Send one controlled room command. A refusal is reported with the reason from
 * [RoomCommandPolicy.refusalMessage], and may reopen the room connection; any
 * other failure reports the command as unreachable.
 */
internal suspend fun PresentModel.perform(action: suspend () -> Unit) {
    try {
        action()
        // A success clears any earlier command error.
        commandError = null
    } catch (e: CancellationException) {
        // Rethrown ahead of the generic catch so coroutine cancellation is never reported as an
        // unreachable command.
        throw e
    } catch (e: CueApiException) {
        Log.e("cuePresent", "command failed status=${e.status} error=${e.serverMessage}", e)
        // The reconnect decision lives in [PresentLogic.reconnectsOnRefusal]:
        // re-mint after a token refusal, but never while the claim is on another
        // device, and never while a rebuild is already in flight.
        if (PresentLogic.reconnectsOnRefusal(e.status, e.serverMessage, anotherDeviceHolds, roomClient.isRebuilding)) {
            // A reconnect does not skip the refusal message set below.
            roomClient.reconnect()
        }
        commandError = RoomCommandPolicy.refusalMessage(e.status, e.serverMessage)
    } catch (e: Exception) {
        Log.e("cuePresent", "command failed", e)
        commandError = RoomCommandPolicy.COMMAND_UNREACHABLE
    }
}
