package com.bellavan.cue.ui.live

import androidx.compose.runtime.MutableState
import com.bellavan.cue.core.AppGraph
import com.bellavan.cue.core.CollectionSaveRequest
import com.bellavan.cue.core.CollectionSaveResponse
import com.bellavan.cue.core.CueApi
import com.bellavan.cue.core.CueApiException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Sends the composed question through [AskQuestionModel], tagged with the room credential,
 *  the current slide and the caption language. */
internal suspend fun sendAskQuestion(model: LiveAudienceModel, graph: AppGraph, roomId: String) =
    model.ask.send(
        graph.api, roomId, model.roomClient.credential.value?.token,
        model.liveTuple.slideIndex, model.captionLang,
    )

/** Decodes the save's response off the main thread; an unreadable body becomes a
 *  [CueApiException]. */
private suspend fun decodeSaveResponse(api: CueApi, raw: String): CollectionSaveResponse =
    withContext(Dispatchers.IO) {
        // Decoding runs on Dispatchers.IO, so a large body never parses on the main thread.
        try {
            api.json.decodeFromString(CollectionSaveResponse.serializer(), raw)
        } catch (e: Exception) {
            // The status is 200 because the request itself succeeded and only the body could not
            // be read.
            throw CueApiException(
                200, null,
                detail = "Could not read the server response. ${e.message}",
            )
        }
    }

/** Saves this session to the reader's collection; the saving flag clears either way. */
internal suspend fun saveCollection(
    graph: AppGraph, model: LiveAudienceModel,
    savingState: MutableState<Boolean>,
) {
    try {
        val api = graph.api
        api.postText(
            "/api/collection",
            api.json.encodeToString(
                CollectionSaveRequest.serializer(),
                CollectionSaveRequest(
                    model.deckId,
                    model.credentials.shareKey,
                    "live",
                ),
            ),
            CueApi.Timeouts.Patient,
        ).let { decodeSaveResponse(api, it) }
        // Only reached once a response has decoded; a decode failure throws first, so the session
        // is never marked saved on an unreadable reply.
        model.markSaved()
    } catch (_: Exception) {
        // A failed save leaves the session unsaved.
    } finally {
        // Runs on success, failure and cancellation alike, so the saving flag cannot stay stuck
        // on.
        savingState.value = false
    }
}
