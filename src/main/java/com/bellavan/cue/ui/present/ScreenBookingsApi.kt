package com.bellavan.cue.ui.present

import com.bellavan.cue.core.CueApi
import com.bellavan.cue.core.CueApiException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * The screen booking API as typed calls over the shared CueApi engine: the
 * per-deck roster plus create and cancel.
 */
class ScreenBookingsApi(private val api: CueApi) {

    /**
     * Reads the engine's Json on each access rather than keeping a copy.
     */
    val json: Json get() = api.json

    /** My bookings for [deckId] (the roster). */
    suspend fun listForDeck(deckId: String): List<BookingView> {
        val request = BookingsListRequest(deckId)
        // The roster is read with a POST carrying the deck id in the body, not a GET.
        val response = api.postText(
            "/api/screens/bookings/list",
            api.json.encodeToString(BookingsListRequest.serializer(), request),
            CueApi.Timeouts.Roster,
        )
        // Decoding runs on the IO dispatcher, off the caller's thread.
        return withContext(Dispatchers.IO) {
            try {
                api.json.decodeFromString(BookingsListResponse.serializer(), response)
            } catch (e: Exception) {
                // The HTTP call itself succeeded, hence status 200. A decode failure is rethrown
                // as CueApiException, so callers handle one exception type.
                throw CueApiException(200, null, detail = "Could not read the server response. ${e.message}")
            }
        }.bookings
    }

    /** The raw POST /api/screens/bookings answer; the caller maps the status. */
    suspend fun create(screenId: String, deckId: String): CueApi.HttpResult =
        api.send(
            api.resolve("/api/screens/bookings"),
            "POST",
            "application/json",
            json.encodeToString(BookingCreateRequest.serializer(), BookingCreateRequest(screenId, deckId)),
            timeouts = CueApi.Timeouts.Command,
        )

    /** The raw PATCH cancel answer; the caller maps the status. */
    suspend fun cancel(bookingId: String): CueApi.HttpResult =
        api.send(
            api.resolve("/api/screens/bookings"),
            "PATCH",
            "application/json",
            json.encodeToString(BookingActionRequest.serializer(), BookingActionRequest(bookingId, "cancel")),
            timeouts = CueApi.Timeouts.Command,
        )
}
