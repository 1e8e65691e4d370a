package com.bellavan.cue.ui.present

import com.bellavan.cue.core.CueApi
import com.bellavan.cue.core.CueApiException
import com.bellavan.cue.core.PresentationCreateRequest
import com.bellavan.cue.core.PresentationResponse
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The grantee's entry into a presentation room. POSTs `/api/presentations` to mint a room, skipping
 * it when a preset room is given. Then GETs the resolved `present-source` for the room.
 */
class GranteePresentStart(private val api: CueApi) {

    /** One talk room for a grantee: its id, the created presentation record (if one was minted), and the resolved source. */
    data class Started(
        val roomId: String,
        val created: PresentationResponse?,
        val source: PresentSourceResponse,
    )

    /**
     * Creates a talk room for [deckId]. Throws when the server returns no presentation id.
     */
    suspend fun createTalk(deckId: String): PresentationResponse {
        val body = api.json.encodeToString(PresentationCreateRequest.serializer(), PresentationCreateRequest(deckId))
        val text = api.postText("/api/presentations", body, CueApi.Timeouts.Command)
        val resp = withContext(Dispatchers.IO) {
            try {
                api.json.decodeFromString(PresentationResponse.serializer(), text)
            } catch (e: Exception) {
                // Status 200 because the request itself succeeded; only the body failed to parse.
                throw CueApiException(200, null, null, "Could not read the server response. " + e.message, null)
            }
        }
        /**
         * An empty id would leave start with no room to resolve the source for.
         */
        if (resp.presentationId.isEmpty()) {
            throw CueApiException(200, null, null, "The server didn't return a presentation id.", null)
        }
        return resp
    }

    /**
     * Resolves the deck's source for [roomId].
     */
    suspend fun source(deckId: String, roomId: String): PresentSourceResponse {
        val text = api.getText(presentSourcePath(deckId, roomId), CueApi.Timeouts.Patient)
        return withContext(Dispatchers.IO) {
            try {
                api.json.decodeFromString(PresentSourceResponse.serializer(), text)
            } catch (e: Exception) {
                // The same 200 rule applies: the fetch succeeded, but the body did not parse.
                throw CueApiException(200, null, null, "Could not read the server response. " + e.message, null)
            }
        }
    }

    /**
     * Starts presenting [deckId]. A [presetRoomId] resolves there without minting; otherwise a fresh
     * room is minted first. Throws when the deck has no published version.
     */
    suspend fun start(deckId: String, presetRoomId: String?): Started {
        val created = if (presetRoomId.isNullOrEmpty()) createTalk(deckId) else null
        // The !! holds because a null or empty preset is exactly the case where createTalk ran
        // above.
        val roomId = if (!presetRoomId.isNullOrEmpty()) presetRoomId else created!!.presentationId
        val src = source(deckId, roomId)
        // This check runs only after any minting, so a deck with no published version can still
        // leave a freshly minted room behind.
        if (src.artifactUrl.isEmpty()) {
            throw CueApiException(404, null, null, "This deck has no published version to present.", null)
        }
        return Started(roomId, created, src)
    }

    /**
     * URLEncoder applies form encoding, so a space becomes "+". For example, "my deck" is sent as
     * "my+deck".
     */
    companion object {
        /** The present-source endpoint for a deck and room. */
        fun presentSourcePath(deckId: String, roomId: String): String =
            "/api/decks/${URLEncoder.encode(deckId, "UTF-8")}/present-source" +
                "?room=${URLEncoder.encode(roomId, "UTF-8")}"
    }
}
