/*
 * Wraps the screens and deck-viewer HTTP routes in suspend functions over the shared CueApi
 * transport, holding no state of its own beyond that wrapped client. Each call builds a JSON body
 * from a serializable request class, a PolicyPatch or a ScreenPolicy helper. It then sends the
 * body through getText, postText or deleteJsonText with either the Roster or the Command timeout.
 * Calls that return data decode the reply with the shared Json, mostly after switching to
 * Dispatchers.IO. Any decode failure is rethrown as CueApiException with the parser's message
 * appended, so callers see one exception type for unreadable replies.
 */
package com.bellavan.cue.ui.present

import com.bellavan.cue.core.CueApi
import com.bellavan.cue.core.CueApiException
import com.bellavan.cue.core.ViewerBundle
import com.bellavan.cue.ui.screens.PolicyPatch
import com.bellavan.cue.ui.screens.ScreenGrantsResponse
import com.bellavan.cue.ui.screens.ScreenPolicy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import java.net.URLEncoder

/**
 * Typed client for the screens + viewer routes. Reuses [CueApi]'s authenticated transport.
 *
 * Request bodies are encoded here; most responses are decoded on [Dispatchers.IO].
 */
class ScreensApi(private val api: CueApi) {

    /** The shared Json (delegates to [CueApi.json]). */
    val json: Json get() = api.json

    /** The caller's screens. */
    suspend fun screensMine(): ScreensMineResponse =
        decodeScreensMine(
            api.json,
            api.getText("/api/screens/mine", CueApi.Timeouts.Roster),
        )

    /** Cast a deck to a screen. */
    suspend fun screensCast(
        screenId: String, deckId: String, roomId: String?, lang: String? = null,
    ): ScreenCastResponse {
        // Serialize here; decode the response on IO.
        val body = api.json.encodeToString(ScreenCastRequest.serializer(), ScreenCastRequest(screenId, deckId, roomId, lang))
        // Errors thrown by postText propagate unchanged; only the decode below sits inside the
        // try.
        val text = api.postText("/api/screens/cast", body, CueApi.Timeouts.Command)
        // The decoded value returned by the lambda becomes the method's result; the response text
        // is already fully read before the switch to IO.
        return withContext(Dispatchers.IO) {
            try {
                api.json.decodeFromString(ScreenCastResponse.serializer(), text)
            } catch (e: Exception) {
                // Any decode exception, such as malformed JSON or a missing required field, is
                // rewrapped; if e.message is null, the template renders it as the text "null".
                throw CueApiException(200, null, null, "Could not read the server response. ${e.message}")
            }
        }
    }

    /** Stop the cast on a screen. */
    suspend fun screensEnd(screenId: String): ScreenEndResponse {
        // Only the screen id is sent; screensEndMachine posts to the same route with a body that
        // also carries roomId.
        val body = api.json.encodeToString(ScreenEndRequest.serializer(), ScreenEndRequest(screenId))
        val text = api.postText("/api/screens/end", body, CueApi.Timeouts.Command)
        return withContext(Dispatchers.IO) {
            try {
                api.json.decodeFromString(ScreenEndResponse.serializer(), text)
            } catch (e: Exception) {
                throw CueApiException(200, null, null, "Could not read the server response. ${e.message}")
            }
        }
    }

    // ---- room machine ----

    /** Cast a deck onto a room machine. */
    suspend fun screensCastMachine(
        machineId: String, deckId: String, roomId: String, lang: String? = null,
    ): ScreenMachineCastResponse {
        // The literal true is the second constructor argument, and machineId and roomId are both
        // required here, unlike the nullable roomId of screensCast.
        val body = api.json.encodeToString(
            ScreenMachineCastRequest.serializer(),
            ScreenMachineCastRequest(machineId, true, deckId, roomId, lang),
        )
        // Same route as screensCast; only the request and response types differ.
        val text = api.postText("/api/screens/cast", body, CueApi.Timeouts.Command)
        return withContext(Dispatchers.IO) {
            try {
                api.json.decodeFromString(ScreenMachineCastResponse.serializer(), text)
            } catch (e: Exception) {
                throw CueApiException(200, null, null, "Could not read the server response. ${e.message}")
            }
        }
    }

    /** Stop this room's cast on the room machine. */
    suspend fun screensEndMachine(machineId: String, roomId: String): ScreenMachineEndResponse {
        val body = api.json.encodeToString(ScreenMachineEndRequest.serializer(), ScreenMachineEndRequest(machineId, roomId))
        // Shares the /api/screens/end route with screensEnd but sends machineId plus roomId
        // instead of a screen id.
        val text = api.postText("/api/screens/end", body, CueApi.Timeouts.Command)
        return withContext(Dispatchers.IO) {
            try {
                api.json.decodeFromString(ScreenMachineEndResponse.serializer(), text)
            } catch (e: Exception) {
                throw CueApiException(200, null, null, "Could not read the server response. ${e.message}")
            }
        }
    }

    /** Claim a screen by its nonce. */
    suspend fun screensClaim(
        nonce: String, deckId: String, roomId: String?, lang: String? = null,
    ): ScreenClaimResponse {
        // The screen is identified by nonce rather than by screenId; roomId and lang may both be
        // null.
        val body = api.json.encodeToString(
            ScreenClaimRequest.serializer(),
            ScreenClaimRequest(nonce, deckId, roomId, lang),
        )
        val text = api.postText("/api/screens/claim", body, CueApi.Timeouts.Command)
        return withContext(Dispatchers.IO) {
            try {
                api.json.decodeFromString(ScreenClaimResponse.serializer(), text)
            } catch (e: Exception) {
                throw CueApiException(200, null, null, "Could not read the server response. ${e.message}")
            }
        }
    }

    /** Live mid-cast language switcher. */
    suspend fun screensLiveLang(screenId: String, lang: String): ScreenLiveLangResponse {
        // Encoded with the dedicated liveLangJson rather than the shared one.
        val body = liveLangJson.encodeToString(ScreenLiveLangRequest.serializer(), ScreenLiveLangRequest(screenId, lang))
        val text = api.postText("/api/screens/live-lang", body, CueApi.Timeouts.Command)
        // Unlike most sibling methods, this decode is not wrapped in withContext, so it runs on
        // whatever dispatcher the caller is using.
        return try {
            api.json.decodeFromString(ScreenLiveLangResponse.serializer(), text)
        } catch (e: Exception) {
            throw CueApiException(200, null, null, "Could not read the server response. ${e.message}")
        }
    }

    /** The screens of a room. */
    suspend fun roomScreens(roomId: String, deckId: String): RoomScreensResponse {
        // A read sent as POST with roomId and deckId in the body, using the Roster timeout like
        // screensMine.
        val body = api.json.encodeToString(RoomScreensRequest.serializer(), RoomScreensRequest(roomId, deckId))
        val text = api.postText("/api/screens/room-screens", body, CueApi.Timeouts.Roster)
        return withContext(Dispatchers.IO) {
            try {
                api.json.decodeFromString(RoomScreensResponse.serializer(), text)
            } catch (e: Exception) {
                throw CueApiException(200, null, null, "Could not read the server response. ${e.message}")
            }
        }
    }

    // ---- management (label / own / command / policy / grants) ----

    /** Set a screen's label. */
    suspend fun label(screenId: String, labelText: String): ScreenLabelResponse {
        val body = api.json.encodeToString(ScreenLabelRequest.serializer(), ScreenLabelRequest(screenId, labelText))
        // Uses the Command timeout like the other mutating calls; the label text travels in the
        // body, not the path.
        val text = api.postText("/api/screens/label", body, CueApi.Timeouts.Command)
        return withContext(Dispatchers.IO) {
            try {
                api.json.decodeFromString(ScreenLabelResponse.serializer(), text)
            } catch (e: Exception) {
                throw CueApiException(200, null, null, "Could not read the server response. ${e.message}")
            }
        }
    }

    /** Take ownership of a screen by its code. */
    suspend fun own(code: String, deckId: String? = null): ScreenOwnResponse {
        // deckId defaults to null, and ownership can then be requested with the code alone.
        val body = api.json.encodeToString(ScreenOwnRequest.serializer(), ScreenOwnRequest(code, deckId))
        val text = api.postText("/api/screens/own", body, CueApi.Timeouts.Command)
        return withContext(Dispatchers.IO) {
            try {
                api.json.decodeFromString(ScreenOwnResponse.serializer(), text)
            } catch (e: Exception) {
                throw CueApiException(200, null, null, "Could not read the server response. ${e.message}")
            }
        }
    }

    /** Relay a playback command to the screen. */
    suspend fun command(screenId: String, command: String): ScreenEndResponse {
        // The command string is passed through as given; this method does not check it.
        val body = api.json.encodeToString(ScreenCommandRequest.serializer(), ScreenCommandRequest(screenId, command))
        val text = api.postText("/api/screens/command", body, CueApi.Timeouts.Command)
        return withContext(Dispatchers.IO) {
            try {
                // The reply is decoded with ScreenEndResponse's serializer, so the command route's
                // body must fit that shape.
                api.json.decodeFromString(ScreenEndResponse.serializer(), text)
            } catch (e: Exception) {
                throw CueApiException(200, null, null, "Could not read the server response. ${e.message}")
            }
        }
    }

    /** Update a screen's policy; the body is built by [PolicyPatch.encode]. */
    suspend fun policy(screenId: String, patch: PolicyPatch) {
        // PolicyPatch builds the whole body from the screen id, bypassing the shared Json used by
        // the other request types.
        val body = patch.encode(screenId)
        // The response text is discarded, so the method returns Unit as soon as postText completes
        // without throwing.
        api.postText("/api/screens/policy", body, CueApi.Timeouts.Command)
    }

    /** The screen's grants. */
    suspend fun grants(screenId: String): List<ScreenGrant> {
        // Same path as grant and revokeGrant; the list, upsert and revoke requests differ only in
        // HTTP method and the body ScreenPolicy builds.
        val body = ScreenPolicy.grantsListBody(screenId)
        val r = api.postText("/api/screens/grants", body, CueApi.Timeouts.Command)
        // The decode runs in the caller's context without a dispatcher switch.
        return try {
            api.json.decodeFromString(ScreenGrantsResponse.serializer(), r)
        } catch (e: Exception) {
            // .grants is read from the value of the whole try expression, so only the list reaches
            // the caller.
            throw CueApiException(200, null, null, "Could not read the server response. ${e.message}")
        }.grants
    }

    /** Grant a user a time-boxed right. */
    suspend fun grant(screenId: String, email: String, rights: ScreenPolicy.Rights, expiresAt: String?) {
        // expiresAt is handed to grantUpsertBody exactly as given, including null.
        val body = ScreenPolicy.grantUpsertBody(screenId, email, rights, expiresAt)
        // As with policy, any reply text is ignored once the post returns.
        api.postText("/api/screens/grants", body, CueApi.Timeouts.Command)
    }

    /** Revoke a grant. */
    suspend fun revokeGrant(screenId: String, email: String) {
        val body = ScreenPolicy.grantRevokeBody(screenId, email)
        // Sent as DELETE with a JSON body on the grants path; the response text is ignored.
        api.deleteJsonText("/api/screens/grants", body, CueApi.Timeouts.Command)
    }

    /**
     * The viewer bundle of a deck, read from `/viewer` and decoded on [Dispatchers.IO].
     * Throws [com.bellavan.cue.core.CueApiException] on failure.
     */
    suspend fun viewerBundle(deckId: String): ViewerBundle {
        // URLEncoder applies form encoding, so a deckId of "a b/c" becomes "a+b%2Fc" and a slash
        // in the id cannot split the path.
        val path = "/api/decks/${URLEncoder.encode(deckId, "UTF-8")}/viewer"
        // A plain GET with the Command timeout; the deck id travels only in the path.
        val text = api.getText(path, CueApi.Timeouts.Command)
        return withContext(Dispatchers.IO) {
            try {
                // Decoded into ViewerBundle with the shared Json on IO, matching the other wrapped
                // reads.
                api.json.decodeFromString(ViewerBundle.serializer(), text)
            } catch (e: Exception) {
                throw CueApiException(200, null, null, "Could not read the server response. ${e.message}")
            }
        }
    }

}
