package com.bellavan.cue.ui.present

import com.bellavan.cue.core.CueApi
import com.bellavan.cue.core.CueApiException
import com.bellavan.cue.core.ViewerBundle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Decodes a viewer bundle response body. A body that can't be decoded surfaces as a
 * [CueApiException] carrying status 200 and the decoder's message.
 */
internal suspend fun CueApi.viewerBundle(text: String): ViewerBundle = withContext(Dispatchers.Default) {
    try {
        json.decodeFromString(ViewerBundle.serializer(), text)
    } catch (e: Exception) {
        // The request itself succeeded, so the exception carries 200; the decoder's message is
        // appended to the fixed text.
        throw CueApiException(
            200,
            null,
            detail = "Could not read the server response. ${e.message}",
        )
    }
}
