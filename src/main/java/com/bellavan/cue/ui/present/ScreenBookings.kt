package com.bellavan.cue.ui.present

import com.bellavan.cue.R
import com.bellavan.cue.core.UiText
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Pure policy for screen bookings. Everything here is a plain function over
 * response DTOs - no Android, no ViewModel - so it can be shared by the per-card
 * control and the screen panel's local roster.
 */
object ScreenBookings {

    /** What one deck card shows about its place on the screen. */
    sealed interface Keep {
        /** No booking of your own for this deck on this screen yet: offer it. */
        data object Offer : Keep
        /** Not a booking offer: the card stays as it is. */
        data object Hidden : Keep
        /** Booked, but not confirmed yet. */
        data class Requested(val bookingId: String) : Keep
        /** Confirmed booking. */
        data class Kept(val bookingId: String) : Keep
        /** The host already holds [max] bookings: manage one first. */
        data class Limit(val max: Int) : Keep
        /** The booking action did not go through. */
        data class Failed(val text: UiText) : Keep
    }

    /** The stage badge for a screen, with its label resource. */
    enum class Badge(val label: Int) {
        Stored(R.string.present_booking_stored),
        Storing(R.string.present_booking_storing),
    }

    /** Used when the limit answer omits the count. */
    const val DEFAULT_LIMIT = 3

    /**
     * max is both the plural quantity and the format argument.
     */
    fun limitText(max: Int): UiText =
        UiText.Plural(R.plurals.present_booking_limit, max, max)

    val FAILED = Keep.Failed(UiText.Res(R.string.present_booking_keep_failed))
    val FAILED_THROTTLED = Keep.Failed(UiText.Res(R.string.present_too_many_attempts))

    /**
     * The current stage badge for [screenId]: stored once any accepted booking
     * there is ready and current, else storing. Pending bookings never badge;
     * without an accepted booking there is no badge.
     */
    fun badge(screenId: String, bookings: List<BookingView>): Badge? {
        val acceptedHere = bookings.filter { it.screenId == screenId && it.state == "accepted" }
        if (acceptedHere.isEmpty()) return null
        // One ready and current accepted booking is enough. With two accepted, one ready, the
        // badge is Stored.
        return if (acceptedHere.any { it.readyCurrent }) Badge.Stored else Badge.Storing
    }

    /**
     * The control's state for one deck card from the host's full booking roster.
     * An accepted booking wins over a pending one; without either the tier is offered.
     */
    fun keepFromList(screenId: String, deckId: String, bookings: List<BookingView>): Keep {
        // Current, cancellable bookings only.
        val mine = bookings.filter { it.screenId == screenId && it.deckId == deckId && it.endsAt == null && it.canCancel }
        // Accepted is searched across the whole list first, so it wins over a pending booking
        // listed before it. Other states fall through to Offer.
        return mine.firstOrNull { it.state == "accepted" }?.let { Keep.Kept(it.id) }
            ?: mine.firstOrNull { it.state == "pending" }?.let { Keep.Requested(it.id) }
            ?: Keep.Offer
    }

    /**
     * The control's state straight after POST .../bookings. A 404 or 409 hides the
     * control; any other failure shows a failure text.
     */
    fun keepFromCreate(status: Int, booking: BookingView?, error: String?, limit: Int?): Keep = when {
        // A 2xx without a booking or with an empty id matches none of the later statuses, so it
        // ends as FAILED.
        status in 200..299 && booking != null && booking.id.isNotEmpty() ->
            if (booking.state == "pending") Keep.Requested(booking.id)
            else Keep.Kept(booking.id)
        // A 403 with any other error text is FAILED, not Limit.
        status == 403 && error == "booking limit" -> Keep.Limit(limit ?: DEFAULT_LIMIT)
        status == 404 || status == 409 -> Keep.Hidden
        // 429 gets its own text: tapping again would only hit the limiter again.
        status == 429 -> FAILED_THROTTLED
        else -> FAILED
    }

    /**
     * The control's state after cancelling [current]'s booking. Both 2xx and 409
     * mean the slot is released, which is Offer. A 404 hides the control; any other
     * status keeps [current].
     */
    fun keepAfterCancel(status: Int, current: Keep): Keep = when (status) {
        in 200..299 -> Keep.Offer
        // A 409 is treated like success here, as the slot is already released.
        409 -> Keep.Offer
        404 -> Keep.Hidden
        else -> current
    }

    /** Upsert [updated] into the local roster (a create/cancel answer). */
    fun merge(bookings: List<BookingView>, updated: BookingView): List<BookingView> =
        if (bookings.any { it.id == updated.id }) {
            // Replaces in place, so the roster order is kept. Every entry with that id is
            // replaced.
            bookings.map { if (it.id == updated.id) updated else it }
        } else {
            // A booking not yet in the roster is added at the end.
            bookings + updated
        }

    /**
     * Decodes a create/cancel answer body. Lenient with the envelope: a body that is
     * not a booking object yields a null booking, and unreadable `error` / `limit`
     * fields yield nulls, so the caller's status mapping decides.
     */
    fun parseAnswer(json: Json, body: String): Triple<BookingView?, String?, Int?> {
        // Decoded twice: typed for the booking, then as a tree for error fields. A body that is
        // not a booking, such as an error envelope, gives a null booking instead of throwing.
        val booking = runCatching { json.decodeFromString(BookingResponse.serializer(), body).booking }
            .getOrNull()
        // Null when the body is not a JSON object (empty, an array, plain text). Then error and
        // limit are both null.
        val obj = runCatching { json.parseToJsonElement(body).jsonObject }.getOrNull()
        val error = runCatching { obj?.get("error")?.jsonPrimitive?.contentOrNull }.getOrNull()
        // A limit that is an object or array makes jsonPrimitive throw, which becomes null here.
        // keepFromCreate then falls back to DEFAULT_LIMIT.
        val limit = runCatching { obj?.get("limit")?.jsonPrimitive?.intOrNull }.getOrNull()
        return Triple(booking, error, limit)
    }
}
