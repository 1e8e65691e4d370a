/*
 * Holds the state of the console's screens sheet and the acts a presenter can take on screens.
 * load() fetches the screens in this talk's room and the presenter's own and shared screens, then
 * the keep bookings for the deck. act() runs each cast, end, move or machine-wide act with its row
 * marked busy, maps a refusal to text and reloads. Language switches and keep toggles update local
 * maps at once and roll back, or record a failed keep, when the call fails.
 */
package com.bellavan.cue.ui.present

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bellavan.cue.R
import com.bellavan.cue.core.CueApiException
import com.bellavan.cue.core.CueScanResult
import com.bellavan.cue.core.UiText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The console's screens sheet state: the screens following this talk, the presenter's own and
 * shared screens, screens showing another talk, and the acts on them (cast one screen or a whole
 * machine, end, move here, the live language, keep the deck after the talk, a scanned code).
 */
class PresentScreensModel(
    private val api: ScreensApi,
    private val bookingsApi: ScreenBookingsApi,
    private val scope: CoroutineScope,
    private val deckId: String,
    private val roomId: () -> String,
    /** The language new casts ask the screen to show. */
    private val castLang: () -> String?,
) {
    var mine: ScreensMineResponse? by mutableStateOf(null)
        private set
    var roster: List<RoomScreenInfo> by mutableStateOf(emptyList())
        private set
    var elsewhere: List<ElsewhereScreen> by mutableStateOf(emptyList())
        private set
    var loadError: UiText? by mutableStateOf(null)
        private set
    /** Screen or machine ids with an act in flight. */
    var busy: Set<String> by mutableStateOf(emptySet())
        private set
    /** Screens cast to that the room doesn't list yet. */
    var waiting: Set<String> by mutableStateOf(emptySet())
        private set
    var error: UiText? by mutableStateOf(null)
        private set
    /** Languages switched this session, by screen. */
    var pendingLang: Map<String, String> by mutableStateOf(emptyMap())
        private set
    var bookings: List<BookingView> by mutableStateOf(emptyList())
        private set
    /**
     * The result of each keep toggle this session, by screen; it takes precedence over what the
     * bookings list implies.
     */
    private var keeps: Map<String, ScreenBookings.Keep> by mutableStateOf(emptyMap())
    /** A scanned code for adding a screen, offered to the add-screen sheet. */
    var ownershipCode: String? by mutableStateOf(null)
        private set
    var scanError: UiText? by mutableStateOf(null)
        private set

    /**
     * Own screens are turned into picker rows and grouped by machine; shared screens stay a flat
     * list.
     */
    val groups: List<ScreenMachines.Group> get() = ScreenMachines.group(ScreenMachines.pickerRows(mine?.screens.orEmpty()))
    val shared: List<ScreenMineItem> get() = ScreenMachines.pickerRows(mine?.shared.orEmpty())
    val roomScreenIds: Set<String> get() = roster.mapTo(mutableSetOf()) { it.screenId }
    val moveCandidates: List<ElsewhereScreen> get() = ScreenMove.candidates(elsewhere, roster, roomId())

    /**
     * Own screens are searched before shared ones, so the first match wins.
     */
    fun item(screenId: String): ScreenMineItem? =
        (mine?.screens.orEmpty() + mine?.shared.orEmpty()).firstOrNull { it.screenId == screenId }

    fun liveLang(screenId: String): String = ScreenLanguage.liveLangValue(screenId, pendingLang, roster, mine)

    fun keep(screenId: String): ScreenBookings.Keep =
        keeps[screenId] ?: ScreenBookings.keepFromList(screenId, deckId, bookings)

    suspend fun load() {
        try {
            val room = roomId()
            // Without a room id, the room lookup is skipped and an empty roster and elsewhere list
            // are used.
            val here = if (room.isNotEmpty()) api.roomScreens(room, deckId) else RoomScreensResponse()
            mine = api.screensMine()
            roster = here.screens
            elsewhere = here.elsewhere
            // Screens that now appear in the room roster stop waiting.
            waiting = waiting - roomScreenIds
            loadError = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            loadError = UiText.Res(R.string.present_screens_load_failed)
            // When the screens fail to load, the bookings are not fetched either.
            return
        }
        try {
            bookings = bookingsApi.listForDeck(deckId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The keep offers stay as they were.
        }
    }

    /** Runs [block] for [id] with the row busy, maps a refusal to its text and reloads. */
    private fun act(id: String, block: suspend () -> Unit) {
        if (id in busy) return
        busy = busy + id
        error = null
        scope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: CueApiException) {
                // A refusal uses ScreenCastOutcome's text for its status, message and code,
                // falling back to the generic cast failure.
                error = ScreenCastOutcome.from(e.status, e.serverMessage, e.code).text ?: UiText.Res(R.string.present_cast_failed)
            } catch (e: Exception) {
                error = UiText.Res(R.string.present_cast_failed)
            } finally {
                busy = busy - id
            }
            // The reload runs after the busy flag is cleared, whether the act succeeded or failed.
            load()
        }
    }

    fun cast(screenId: String) = act(screenId) {
        val r = api.screensCast(screenId, deckId, roomId(), castLang())
        // A cast that ScreenMove reads as landing in this room waits for the roster; any other
        // answer shows the cast failure.
        if (ScreenMove.movedHere(r, roomId())) waiting = waiting + screenId
        else error = UiText.Res(R.string.present_cast_failed)
    }

    fun end(screenId: String) = act(screenId) { api.screensEnd(screenId) }

    fun castAll(group: ScreenMachines.Group) = act(group.key) {
        // A group without a machine id returns from the act with no call, and the busy flag is
        // still cleared.
        val r = api.screensCastMachine(group.machineId ?: return@act, deckId, roomId(), castLang())
        // A null result clears the error; otherwise it names the rows that failed.
        error = ScreenMachines.partialFailure(r.results, group.rows)
    }

    fun endAll(group: ScreenMachines.Group) = act(group.key) {
        api.screensEndMachine(group.machineId ?: return@act, roomId())
    }

    fun moveHere(screen: ElsewhereScreen) = act(screen.screenId) {
        val r = api.screensCast(screen.screenId, deckId, roomId(), castLang())
        if (ScreenMove.movedHere(r, roomId())) {
            // The screen moves from elsewhere to the roster locally, stamped with the current
            // time, before act's reload refreshes both.
            val (nextElsewhere, nextRoster) = ScreenMove.applyMoved(screen, elsewhere, roster, System.currentTimeMillis().toDouble())
            elsewhere = nextElsewhere
            roster = nextRoster
        }
    }

    fun setLang(screenId: String, lang: String) {
        // The earlier pending value is kept so a failed switch can put it back.
        val before = pendingLang[screenId]
        pendingLang = pendingLang + (screenId to lang)
        error = null
        scope.launch {
            try {
                api.screensLiveLang(screenId, lang)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // On failure the earlier pick is restored, or the screen's entry is removed when
                // there was none.
                pendingLang = if (before != null) pendingLang + (screenId to before) else pendingLang - screenId
                error = if (e is CueApiException) ScreenLanguage.switchErrorMessage(e.status, e.serverMessage)
                else UiText.Res(R.string.present_screen_lang_failed)
            }
        }
    }

    /** Keeps the deck on [screenId] after the talk, or releases the keep it holds. */
    fun toggleKeep(screenId: String) {
        // The keep is read before the launch, so the toggle acts on the state the presenter saw.
        val current = keep(screenId)
        scope.launch {
            val next: ScreenBookings.Keep = try {
                when (current) {
                    is ScreenBookings.Keep.Kept, is ScreenBookings.Keep.Requested -> {
                        // Both Kept and Requested carry a booking id; either one is cancelled.
                        val id = (current as? ScreenBookings.Keep.Kept)?.bookingId ?: (current as ScreenBookings.Keep.Requested).bookingId
                        val r = bookingsApi.cancel(id)
                        ScreenBookings.parseAnswer(bookingsApi.json, r.body).first?.let { bookings = ScreenBookings.merge(bookings, it) }
                        // The keep after a cancel depends on the response code and the keep the
                        // cancel started from.
                        ScreenBookings.keepAfterCancel(r.code, current)
                    }
                    else -> {
                        val r = bookingsApi.create(screenId, deckId)
                        val (booking, err, limit) = ScreenBookings.parseAnswer(bookingsApi.json, r.body)
                        booking?.let { bookings = ScreenBookings.merge(bookings, it) }
                        // The new keep depends on the response code and on the booking, error and
                        // limit parsed from the answer.
                        ScreenBookings.keepFromCreate(r.code, booking, err, limit)
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any failure other than cancellation records the FAILED keep for the screen.
                ScreenBookings.FAILED
            }
            keeps = keeps + (screenId to next)
        }
    }

    /** A code the console's scanner read: a cast code claims its screen for this room. */
    fun onScan(result: CueScanResult) {
        scanError = null
        when (val outcome = ScreensScan.classify(result)) {
            is ScreensScan.Outcome.Ownership -> ownershipCode = outcome.code
            is ScreensScan.Outcome.Claim -> scope.launch {
                try {
                    api.screensClaim(outcome.nonce, deckId, roomId(), castLang())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: CueApiException) {
                    scanError = claimErrorText(e.status, e.serverMessage, e.code)
                } catch (e: Exception) {
                    scanError = claimErrorText(-1, null)
                }
                load()
            }
            // A code that is neither kind shows the claim failure text.
            ScreensScan.Outcome.Ignore -> scanError = UiText.Res(R.string.present_claim_failed)
        }
    }

    fun clearOwnershipCode() {
        ownershipCode = null
    }
}
