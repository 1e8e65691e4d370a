package com.bellavan.cue.ui.present

import com.bellavan.cue.core.CueApi
import com.bellavan.cue.core.ViewerBundle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches the deck's viewer bundle and decodes it on the IO
 * dispatcher; decode failures surface as CueApiException.
 */
internal suspend fun PresentModel.loadViewerBundle(): ViewerBundle {
    val path = "/api/decks/${deck.id}/viewer"
    // The fetch uses the patient timeout and runs on the caller's dispatcher.
    val text = api.getText(path, CueApi.Timeouts.Patient)
    // Decoding moves to IO so that parsing stays off the caller's dispatcher.
    return withContext(Dispatchers.IO) { api.decodeViewerBundle(text) }
}
