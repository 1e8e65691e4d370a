package com.bellavan.cue.ui.present

/** Uploads the captured caption audio for this deck's room. */
internal suspend fun PresentModel.uploadCaptionAudio(token: String, wav: ByteArray, ts: Long) {
    // Room and deck come from the model; the caller supplies token, audio and timestamp.
    CaptionCaptureUpload.audio(captionClient, appOrigin, deck.id, roomId, token, wav, ts)
}
