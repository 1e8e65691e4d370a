package com.bellavan.cue.ui.present

/**
 * Network (re)acquired: hand the event to the room client.
 */
internal suspend fun PresentModel.networkArrived() {
    // Forwarded as-is; nothing on the model changes here.
    roomClient.networkArrived()
}
