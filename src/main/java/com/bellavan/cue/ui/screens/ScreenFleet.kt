package com.bellavan.cue.ui.screens

import androidx.annotation.StringRes
import com.bellavan.cue.R
import com.bellavan.cue.core.UiText
import com.bellavan.cue.ui.present.BookingView
import com.bellavan.cue.ui.present.ScreenMineItem
import com.bellavan.cue.ui.present.ScreenOwnerLine
import com.bellavan.cue.ui.present.ScreenPicker
import com.bellavan.cue.ui.present.ScreenPresence
import com.bellavan.cue.ui.present.ScreenRoster
import com.bellavan.cue.ui.present.ScreenShowingState
import com.bellavan.cue.ui.present.ScreensMineResponse
import okhttp3.HttpUrl
import java.time.ZoneId

// ─── Stored screen fleet ───────────────────────────────────────────────────────────────────────
// Pure presentation and state logic for the list of the caller's screens.

object ScreenFleet {

    /** Label length limit quoted in the too-long rename error. */
    const val LABEL_MAX = 80

    // ── Presentation (what the row reads as) ───────────────────────────────────────────────────

    enum class Pill(@StringRes val label: Int) {
        Live(R.string.screens_pill_live),
        Open(R.string.screens_openness_open),
        Closed(R.string.screens_openness_closed),
        Offline(R.string.common_offline),
    }

    /** The row's pill, or null where none belongs. */
    fun pill(item: ScreenMineItem, nowMs: Double): Pill? {
        // Dark is checked first, so a dark screen shows no pill even when it is also unreachable.
        if (item.dark) return null // nothing to ask of an unplugged screen
        return when {
            // Reachability comes before in-use, so an unreachable screen that is still bound reads
            // Offline rather than Live.
            !ScreenPicker.reachable(item, nowMs) -> Pill.Offline
            ScreenPicker.isInUse(item) -> Pill.Live
            item.openness == "open" -> Pill.Open
            item.openness == "closed" -> Pill.Closed
            else -> null
        }
    }

    /**
     * A dark screen shows the offline dot, the same as an unreachable one.
     */
    internal fun dot(item: ScreenMineItem, nowMs: Double): ScreenPicker.Dot =
        if (item.dark || !ScreenPicker.reachable(item, nowMs)) ScreenPicker.Dot.Offline
        else if (ScreenPicker.isInUse(item)) ScreenPicker.Dot.InUse
        else ScreenPicker.Dot.Online

    /** The line under the name, or null. */
    fun statusLine(item: ScreenMineItem, nowMs: Double): UiText? {
        if (item.dark) return UiText.Res(R.string.screens_status_display_unplugged)
        val reachable = ScreenPicker.reachable(item, nowMs)
        if (!reachable) {
            // An unreachable screen with no known last-seen time gets no status line at all, and
            // its bookings are not summarised.
            return ScreenPresence.lastSeenAtMs(item.lastSeenAt)?.let {
                UiText.Res(
                    R.string.screens_status_seen_ago,
                    ScreenRoster.relativeTimeText(it, nowMs),
                )
            }
        }
        // A paused idle loop reads as the screen having stopped, so it wins over every
        // "what it's showing" line.
        if (isPausedNotLive(item)) return UiText.Res(R.string.screens_showing_idle_paused)
        // Only hold, idle and live reports produce a line here. Any other kind falls through to
        // the in-use words or the bookings count.
        if (item.showingState != ScreenShowingState.Unreported) {
            when (item.showing?.kind) {
                "hold", "idle", "live" -> showingLine(item, nowMs)?.let { return it }
            }
        }
        if (ScreenPicker.isInUse(item)) {
            return legacyNowShowing(item) ?: UiText.Res(R.string.screens_status_in_use)
        }
        return bookingsSummary(item.bookings.orEmpty())
    }

    /**
     * What the screen is actually showing, in words. READ-ONLY: nothing here is a button.
     *
     * Order:
     *   1. a paused idle loop, unless the screen is live;
     *   2. the legacy binding words only before the screen has ever reported (`Unreported`);
     *   3. the reported kind, with the deck title and slide where they apply.
     *
     * `null` when the screen is dark or unreachable.
     */
    fun showingLine(item: ScreenMineItem, nowMs: Double): UiText? {
        if (item.dark || !ScreenPicker.reachable(item, nowMs)) return null
        if (isPausedNotLive(item)) return UiText.Res(R.string.screens_showing_idle_paused)
        if (item.showingState == ScreenShowingState.Unreported) return legacyNowShowing(item)
        // Any state that is neither Unreported nor a Report carrying a showing reads as showing
        // nothing.
        val showing = (item.showingState as? ScreenShowingState.Report)?.showing
            ?: return UiText.Res(R.string.screens_showing_nothing)
        // The binding's deck title is used only for a live showing. Idle and held showings without
        // a reported title fall back to the generic deck text.
        val deck = UiText.raw(showing.deckTitle)
            ?: UiText.raw(item.binding?.deckTitle.takeIf { showing.kind == "live" })
            ?: UiText.Res(R.string.screens_a_deck)
        val slide = slideText(showing.slide, showing.slideCount)
        val shown = if (slide != null) UiText.Res(R.string.screens_showing_deck_slide, deck, slide) else deck
        return when (showing.kind) {
            "live" -> shown
            "idle" -> UiText.Res(R.string.screens_showing_idle, shown)
            "hold" -> UiText.Res(R.string.screens_showing_held, shown)
            "badge" -> UiText.Res(R.string.screens_showing_badge)
            "pairing" -> UiText.Res(R.string.screens_showing_pairing)
            "firstrun" -> UiText.Res(R.string.screens_showing_firstrun)
            "blank", "" -> UiText.Res(R.string.screens_showing_nothing)
            else -> legacyNowShowing(item) ?: UiText.Res(R.string.screens_showing_nothing)
        }
    }

    /**
     * The fleet thumbnail URL, resolved against the app origin. Returns null when there is nothing
     * worth fetching or the resolved URL is not on the app origin (same scheme, host and port).
     */
    fun thumbRequestUrl(thumbUrl: String?, appOrigin: HttpUrl): HttpUrl? {
        // A null or blank URL stops here; resolving an empty string against the origin would give
        // back the origin itself.
        val trimmed = thumbUrl?.trim().orEmpty()
        if (trimmed.isEmpty()) return null
        val url = appOrigin.resolve(trimmed) ?: return null
        // Only a URL on the app origin is fetched. A relative path resolves onto the origin and
        // passes; an absolute URL naming another scheme, host or port returns null. HttpUrl
        // reports the effective port, so an explicit default port still matches.
        return if (url.scheme == appOrigin.scheme && url.host == appOrigin.host && url.port == appOrigin.port) url else null
    }

    /**
     * The whole URL, query included, is part of the key, so a changed query gives a separate
     * entry.
     */
    fun thumbCacheKey(url: HttpUrl): String = "screen-thumb:$url"

    /** Whether the screen has ever reported what it shows. */
    fun showsPicture(item: ScreenMineItem): Boolean = item.showingState != ScreenShowingState.Unreported

    /**
     * True iff the screen's idle loop is paused and it is NOT actually live: a live talk outranks
     * the pause.
     */
    fun isPausedNotLive(item: ScreenMineItem): Boolean = item.idleLoopPaused && !ScreenPicker.isInUse(item) && item.showing?.kind != "live"

    /** 1-based, matching how a person counts a talk's slides rather than an API's. */
    fun slideText(
        slide: Int?,
        slideCount: Int?,
    ): UiText? {
        // A missing or negative slide gives no slide text, and the line shows the deck alone.
        if (slide == null || slide < 0) return null
        // The reported slide is 0-based. Slide 0 of 12 reads "1 of 12"; slide 12 with a count of
        // 12 gives 13, which exceeds the count, so it drops to the plain "slide 13" form.
        val one = slide + 1
        return if (slideCount != null && slideCount >= one) {
            UiText.Res(R.string.screens_showing_slide_of, one, slideCount)
        } else {
            UiText.Res(R.string.screens_showing_slide, one)
        }
    }

    /** The thumbnail of what the screen shows, only for Live / Idle / Hold, or null. */
    fun showingThumb(item: ScreenMineItem): String? {
        val showing = item.showing ?: return null
        if (showing.kind != "live" && showing.kind != "idle" && showing.kind != "hold") return null
        return showing.thumbUrl?.takeIf { it.isNotBlank() }
    }

    // ── Presentation helpers ───────────────────────────────────────────────────────────────────

    fun ownerLine(
        item: ScreenMineItem,
        zone: ZoneId = ZoneId.systemDefault(),
    ): UiText? = ScreenOwnerLine.line(item, zone)

    /** The "now showing" line, or null. Delegates to [showingLine]. */
    fun nowShowing(
        item: ScreenMineItem,
        nowMs: Double = System.currentTimeMillis().toDouble(),
    ): UiText? = showingLine(item, nowMs)

    /** The phrasing from the binding alone, for a screen in use; null otherwise or when it names nothing. */
    fun legacyNowShowing(item: ScreenMineItem): UiText? {
        if (!ScreenPicker.isInUse(item)) return null
        val presenter = item.binding?.presenterName?.takeIf { it.isNotBlank() }
        val deck = item.binding?.deckTitle?.takeIf { it.isNotBlank() }
        return when {
            presenter != null && deck != null -> UiText.Res(R.string.screens_now_showing_presenter_deck, presenter, deck)
            presenter != null -> UiText.Res(R.string.screens_now_showing_presenter, presenter)
            deck != null -> UiText.Res(R.string.screens_now_showing_deck, deck)
            else -> null
        }
    }

    /**
     * Only accepted and pending bookings count. Every other state is dropped from both the summary
     * and the detail list.
     */
    private fun List<BookingView>.live() = filter { it.state == "accepted" || it.state == "pending" }

    /** A count of the accepted and pending bookings. Null when none. */
    fun bookingsSummary(bookings: List<BookingView>): UiText? {
        val live = bookings.live()
        if (live.isEmpty()) return null
        // The stored wording applies when any accepted booking is ready. The count still includes
        // pending and not-yet-ready bookings.
        val stored = live.any { it.state == "accepted" && it.readyCurrent }
        val count = if (stored) R.plurals.screens_bookings_stored_count else R.plurals.screens_bookings_count
        // The size is passed twice: once to choose the plural form and once as the format
        // argument.
        return UiText.Plural(count, live.size, live.size)
    }

    fun bookingLine(
        booking: BookingView,
        zone: ZoneId = ZoneId.systemDefault(),
    ): UiText {
        val deck = UiText.raw(booking.deckTitle) ?: UiText.Res(R.string.screens_a_deck)
        val state =
            if (booking.state == "pending") {
                UiText.Res(R.string.screens_booking_requested)
            } else if (booking.readyCurrent) {
                UiText.Res(R.string.screens_booking_stored)
            } else {
                UiText.Res(R.string.screens_booking_storing)
            }
        val valid =
            booking.endsAt?.let { UiText.Res(R.string.screens_booking_until, shortDateTime(it, zone)) }
                ?: UiText.Res(R.string.screens_booking_until_removed)
        return UiText.Res(R.string.screens_booking_line, deck, state, valid)
    }

    /**
     * Fractional milliseconds are truncated toward zero before formatting.
     */
    fun shortDateTime(
        ms: Double,
        zone: ZoneId = ZoneId.systemDefault(),
    ): UiText = UiText.DateTime(ms.toLong(), "dMMMjm", zone)

    /** The accepted and pending bookings of the screen. */
    fun detailBookings(item: ScreenMineItem): List<BookingView> = item.bookings.orEmpty().live()

    // ── Naming ─────────────────────────────────────────────────────────────────────────────────

    /** The name a row shows, suffixed with its short screen id only where two names would otherwise collide. */
    fun disambiguatedNames(items: List<ScreenMineItem>): List<UiText> {
        val names = items.map(ScreenRoster::displayNameText)
        // Grouping uses cacheKey, so "Lobby" and "lobby" count as the same name.
        val counts = names.groupingBy { it.cacheKey() }.eachCount()
        return items.mapIndexed { i, item ->
            val name = names[i]
            // Counts span the whole list, so every row of a colliding group gets the suffix, the
            // first one included.
            if ((counts[name.cacheKey()] ?: 0) > 1) {
                UiText.Res(R.string.screens_name_with_suffix, name, shortSuffix(item.screenId))
            } else {
                name
            }
        }
    }

    /** Raw names compare case-insensitively; any other text by equality. */
    private fun UiText.cacheKey(): Any = if (this is UiText.Raw && text != null) text.lowercase() else this

    /** The last four characters of the screen id, upper-cased. */
    fun shortSuffix(screenId: String): String = screenId.takeLast(4).uppercase()

    /**
     * The short id tag is always present. The codename and device name are added only when they
     * are non-blank.
     */
    fun deviceLine(item: ScreenMineItem): UiText? {
        val tag = shortSuffix(item.screenId)
        val codename = item.codename
        val left =
            if (!codename.isNullOrBlank()) UiText.Res(R.string.screens_device_codename, codename, tag) else UiText.Raw(tag)
        val deviceName = item.deviceName
        return if (!deviceName.isNullOrBlank()) UiText.Res(R.string.screens_device_with_name, left, deviceName) else left
    }

    // ── Affordances ────────────────────────────────────────────────────────────────────────────

    fun canManage(item: ScreenMineItem): Boolean = item.myRights == "owner" || item.myRights == "manage"

    /**
     * Renaming needs the same rights as managing.
     */
    fun canRename(item: ScreenMineItem): Boolean = canManage(item)

    /**
     * Identify needs the screen reachable as well as manage rights.
     */
    fun canIdentify(
        item: ScreenMineItem,
        nowMs: Double,
    ): Boolean = canManage(item) && ScreenPicker.reachable(item, nowMs)

    /** Only while it is actually carrying a show. */
    fun canEnd(item: ScreenMineItem): Boolean = canManage(item) && ScreenPicker.isInUse(item)

    /**
     * A dark screen is never castable, whatever the picker's action says.
     */
    fun canCast(
        item: ScreenMineItem,
        nowMs: Double,
    ): Boolean = !item.dark && ScreenPicker.action(item, nowMs) == ScreenPicker.Action.Cast

    /** A dark screen is dimmed. */
    fun isDimmed(item: ScreenMineItem): Boolean = item.dark

    /**
     * The deck to keep with "Unclaim this screen", or null. Offered only to the owner and only when
     * the binding names a deck.
     */
    fun keepDeckId(item: ScreenMineItem): String? {
        val deckId = item.binding?.deckId
        // An empty deck id is treated the same as no deck.
        return if (deckId != null && item.myRights == "owner" && deckId.isNotEmpty()) deckId else null
    }

    // ── Rename flow ─────────────────────────────────────────────────────────────────────────────

    fun duplicateHint(name: String): UiText = UiText.Res(R.string.screens_duplicate_hint, name)

    fun renameError(
        status: Int,
        serverMessage: String?,
    ): UiText =
        when (status) {
            429 -> UiText.Res(R.string.screens_too_many_attempts)
            403 -> UiText.Res(R.string.screens_rename_forbidden)
            404 -> UiText.Res(R.string.screens_rename_not_yours)
            400 ->
                if (serverMessage.orEmpty().contains("too long")) {
                    // The substring match is case-sensitive. LABEL_MAX is only quoted in the
                    // message; no length is checked here.
                    UiText.Res(R.string.screens_rename_too_long, LABEL_MAX)
                } else {
                    UiText.Res(R.string.screens_rename_failed)
                }

            else -> UiText.Res(R.string.screens_rename_failed)
        }

    /**
     * Saved still reports a duplicate, so the caller can warn without treating the rename as a
     * failure.
     */
    sealed interface Rename {
        /**
         * @param duplicate true when another screen already holds [displayName]; the name is still
         * saved, and the sheet can say the list has become ambiguous.
         */
        data class Saved(
            val label: String?,
            val displayName: String,
            val duplicate: Boolean,
        ) : Rename

        data class Failed(
            val message: UiText,
        ) : Rename
    }

    // ── Identify / command / claim ──────────────────────────────────────────────────────────────

    /** Apply a successful rename locally rather than refetching. */
    fun applyRename(
        mine: ScreensMineResponse,
        screenId: String,
        label: String?,
        displayName: String,
    ): ScreensMineResponse {
        fun fix(list: List<ScreenMineItem>) =
            list.map {
                // Both lists are rewritten because the screen may sit in either. Every entry with
                // this id is updated.
                if (it.screenId == screenId) it.copy(label = label, displayName = displayName) else it
            }
        return ScreensMineResponse(
            screens = fix(mine.screens),
            shared = fix(mine.shared),
        )
    }

    /** Apply a successful pause/resume locally rather than refetching. */
    fun applyIdleLoopPaused(
        mine: ScreensMineResponse,
        screenId: String,
        paused: Boolean,
    ): ScreensMineResponse {
        fun fix(list: List<ScreenMineItem>) =
            list.map {
                // Same rule as applyRename: both lists are rewritten, and only the matching id
                // changes.
                if (it.screenId == screenId) it.copy(idleLoopPaused = paused) else it
            }
        return ScreensMineResponse(
            screens = fix(mine.screens),
            shared = fix(mine.shared),
        )
    }

    fun find(
        mine: ScreensMineResponse?,
        screenId: String,
    ): ScreenMineItem? = (mine?.screens.orEmpty() + mine?.shared.orEmpty()).firstOrNull { it.screenId == screenId }

    // ── Claiming by code ────────────────────────────────────────────────────────────────────────
    // Turns a server status into the sentence shown to the user.

    fun ownError(
        status: Int,
        serverMessage: String?,
        code: String?,
    ): UiText =
        when {
            // 400, 404 and 410 all read as an expired code.
            status == 410 || status == 404 || status == 400 -> UiText.Res(R.string.screens_own_code_expired)
            status == 403 && code == "needs_pro" -> UiText.Res(R.string.screens_own_cannot_own)
            // Other 403s show the server's own message when one is present, and the cap text
            // otherwise.
            status == 403 -> UiText.raw(serverMessage) ?: UiText.Res(R.string.screens_own_cap)
            status == 429 -> UiText.Res(R.string.screens_too_many_attempts)
            else -> UiText.Res(R.string.screens_own_failed)
        }

    /**
     * 403 and 404 give the same message, so a screen the caller cannot command reads the same as
     * one that does not exist.
     */
    fun commandError(status: Int): UiText =
        when (status) {
            403, 404 -> UiText.Res(R.string.screens_command_forbidden)
            429 -> UiText.Res(R.string.screens_too_many_attempts)
            else -> UiText.Res(R.string.screens_command_failed)
        }

    /**
     * The web page for managing screens, built onto the configured app origin. Deep-links to
     * [screenId] through the fragment where given; the page otherwise just loads.
     */
    fun manageOnWebUrl(
        appOrigin: HttpUrl,
        screenId: String? = null,
    ): HttpUrl =
        appOrigin.newBuilder()
            .encodedPath("/screens")
            // Drop any query the configured origin carries; only the fragment deep-links.
            .query(null)
            .fragment(screenId?.takeIf { it.isNotEmpty() }?.let { "screen=$it" })
            .build()
}
