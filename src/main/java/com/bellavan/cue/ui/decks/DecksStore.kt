package com.bellavan.cue.ui.decks

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.bellavan.cue.R
import com.bellavan.cue.core.CueApi
import com.bellavan.cue.core.CueApiException
import com.bellavan.cue.core.Deck
import com.bellavan.cue.core.DeckPinRequest
import com.bellavan.cue.core.DeckPinResponse
import com.bellavan.cue.core.DecksResponse
import com.bellavan.cue.core.LibraryEventsClient
import com.bellavan.cue.core.UiText
import com.bellavan.cue.core.UserFacingError

import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Owns the Library's remote data: the generated-decks list (`GET /api/decks`) and the shelf (`GET /api/shelf`). The two
 * are fetched independently; a failed shelf fetch keeps the previous shelf, a failed deck fetch shows [LoadState.Failed].
 *
 * Server change events schedule a debounced refresh, and an optional on-disk snapshot supplies the first paint and is
 * rewritten after each successful deck-list fetch.
 */
class DecksStore(
    private val api: CueApi,
    /** Server change events; each one schedules a debounced refresh. */
    private val events: LibraryEventsClient,
    private val scope: CoroutineScope,
    /** Fallback lookup for a deck found neither in the deck list nor on the shelf. */
    private val storedDeck: (String) -> Deck? = { null },
    /** The on-disk last-known snapshot; null opts out. */
    private val snapshot: LibrarySnapshotStore? = null,
) {
    sealed interface LoadState {
        data object Loading : LoadState
        data class Loaded(val decks: List<Deck>) : LoadState
        data class Failed(val message: UiText) : LoadState
    }

    /** Loading / loaded / failed state for the server-deck list. */
    var state: LoadState by mutableStateOf(LoadState.Loading)
        private set

    /**
     * The Library shelf. Fetched independently of [state]; kept unchanged when a shelf fetch fails.
     */
    var shelf: List<ShelfCard> by mutableStateOf(emptyList())
        private set

    /** True when the deck list is showing the on-disk snapshot rather than a live fetch. */
    var showingSnapshot: Boolean by mutableStateOf(false)
        private set

    /** The Library's client-side filter string. */
    var query by mutableStateOf("")

    /** Ids that just arrived, for the brief "new" highlight on their cards. */
    var newIds: Set<String> by mutableStateOf(emptySet())
        private set

    /**
     * A transient pin failure, shown as a single Library banner. Cleared at the start of each pin attempt.
     */
    var pinError: UiText? by mutableStateOf(null)

    private var fetching = false

    /** Epoch-ms of the last successful deck-list fetch; null = never loaded. */
    private var lastLoadedAtMs: Long? = null

    /** The ids seen at the last load (baseline for detecting arrivals); null = first load. */
    private var knownIds: Set<String>? = null

    private var refreshJob: Job? = null
    private var highlightJob: Job? = null

    /**
     * Hydrate the first paint from the on-disk snapshot, if one was stored, so the Library is never blank offline.
     */
    init {
        val snap = snapshot?.read()
        if (snap != null) {
            // lastLoadedAtMs stays null, so isStale is true and even a non-forced load still
            // fetches live data.
            state = LoadState.Loaded(snap.decks)
            showingSnapshot = true
            shelf = snap.shelf
        }
    }

    /**
     * True when nothing has loaded yet or the last successful deck-list fetch is older than [STALE_AFTER_MS].
     */
    val isStale: Boolean
        get() {
            val loaded = lastLoadedAtMs ?: return true
            // Strictly greater: loaded at t, a check at t + 20_000 is fresh, at t + 20_001 stale.
            return System.currentTimeMillis() - loaded > STALE_AFTER_MS
        }

    /**
     * Fetch both the deck list and the shelf (each degrades on its own, so neither blocks the other). Unless [force], skip a
     * re-fetch while the last load is still fresh. Guards against re-entrancy.
     *
     * Returns whether the deck list was fetched successfully: `false` for a skipped load (fresh cache or an overlapping
     * load) and for a failed fetch.
     */
    suspend fun load(force: Boolean = true): Boolean {
        // Only a non-forced call can be skipped as fresh; force defaults to true.
        if (!force && !isStale) return false
        // An overlapping call returns false at once rather than waiting, so a refresh that lands
        // mid-load is dropped, not queued.
        if (fetching) return false
        fetching = true
        // Set once the `/api/decks` fetch has succeeded.
        var fetched = false
        // The freshly fetched decks (on success), used to note arrivals and refresh the snapshot after the load.
        var loadedDecks: List<Deck>? = null
        try {
            coroutineScope {
                val shelfJob = async { loadShelf() } // independent refresh; cancelled with this scope if load throws
                state = try {
                    val raw = api.getText("/api/decks", CueApi.Timeouts.Patient)
                    val resp = withContext(Dispatchers.IO) {
                        try {
                            api.json.decodeFromString(DecksResponse.serializer(), raw)
                        } catch (e: Exception) {
                            // Status 200 marks a body that arrived but could not be decoded;
                            // failureText treats any 2xx as "use the fallback", so the user sees
                            // the generic text.
                            throw CueApiException(200, null, detail = "Could not read the server response. ${e.message}")
                        }
                    }
                    loadedDecks = resp.decks
                    lastLoadedAtMs = System.currentTimeMillis()
                    fetched = true
                    LoadState.Loaded(resp.decks)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    LoadState.Failed(failureText(e, UiText.Res(R.string.decks_something_went_wrong)))
                }
                // Runs after either branch, so a failed live fetch also stops showing the
                // snapshot.
                showingSnapshot = false // a live fetch (success or failure) supersedes any on-disk fallback
                shelfJob.await()
            }
            // Only after a successful fetch: the arrivals highlight and the snapshot refresh.
            loadedDecks?.let { decks ->
                noteArrivals(decks, shelf)
                // Read after shelfJob.await(), so the snapshot holds this load's shelf (or the
                // kept one if the shelf fetch failed).
                val cards = shelf
                // Refresh the on-disk snapshot only after a successful fetch, never from the stale snapshot.
                snapshot?.let { s -> scope.launch(Dispatchers.IO) { s.write(decks, cards) } }
            }
        } finally {
            // Reset even when the load is cancelled or throws; otherwise every later load would
            // return false.
            fetching = false
        }
        return fetched
    }

    /**
     * Reload just the shelf. Keeps the last shelf on any failure so the Library keeps its cards when the network blips.
     */
    suspend fun loadShelf() {
        shelf = try {
            val raw = api.getText("/api/shelf", CueApi.Timeouts.Patient)
            val shelfResp = withContext(Dispatchers.IO) {
                try {
                    api.json.decodeFromString(ShelfResponse.serializer(), raw)
                } catch (e: Exception) {
                    throw CueApiException(200, null, detail = "Could not read the server response. ${e.message}")
                }
            }
            shelfResp.cards
        } catch (_: Exception) {
            shelf // unchanged on failure
        }
    }

    /**
     * Detect ids not seen at the last load and briefly flag them "new" for their highlight.
     * The first load establishes the baseline without highlighting.
     */
    private fun noteArrivals(decks: List<Deck>, shelf: List<ShelfCard>) {
        val current = DeckLibrary.allIds(decks, shelf)
        // A null knownIds means first load: the result becomes the baseline without a highlight.
        val appeared = DeckLibrary.newlyArrived(knownIds, current)
        knownIds = current
        if (appeared.isEmpty()) return

        // Ids accumulate across arrivals; all are cleared together when the latest window ends.
        newIds = newIds + appeared
        // Restarting the timer gives every batch a full HIGHLIGHT_MS, so an earlier timer cannot
        // clear newer ids.
        highlightJob?.cancel()
        highlightJob = scope.launch {
            delay(HIGHLIGHT_MS)
            newIds = emptySet()
        }
    }

    /**
     * Starts listening for server change events. Each [com.bellavan.cue.core.LibraryEvent] schedules a debounced
     * re-fetch; a burst collapses to one.
     */
    fun startLiveUpdates() {
        // The handler is set before start so events from the start of the stream reach
        // scheduleRefresh.
        events.onEvent = { scheduleRefresh() }
        events.start()
    }

    /** Stop the event stream and cancel any pending refresh. */
    fun stopLiveUpdates() {
        events.stop()
        // Cancelling also cancels a load already started by this job, since load runs inside it.
        refreshJob?.cancel()
        refreshJob = null
    }

    /** Debounce a [load] so a burst of events collapses to one refresh. */
    private fun scheduleRefresh() {
        // Each event restarts the window; events at 0, 100 and 300 ms yield one load at 700 ms.
        refreshJob?.cancel()
        refreshJob = scope.launch {
            delay(REFRESH_DEBOUNCE_MS)
            // Default force = true: an event always re-fetches regardless of staleness, unless a
            // load is already running.
            load()
        }
    }

    /**
     * Pin or unpin a deck/card by id against `/api/decks/{id}/pin`, applying it to both the generated-deck list and the
     * shelf so every surface that shows the card agrees at once.
     */
    fun togglePin(id: String, pinned: Boolean) {
        pinError = null
        // The pin state to restore if the request does not land.
        val previous = currentPin(id)
        // Optimistic, so the card reorders at once: a pin is stamped "now", an unpin clears the timestamp.
        applyLocalPin(id, pinned, if (pinned) nowIso() else null)
        scope.launch {
            try {
                val raw = api.postText(
                    "/api/decks/$id/pin",
                    api.json.encodeToString(DeckPinRequest.serializer(), DeckPinRequest(pinned)),
                    timeouts = CueApi.Timeouts.Patient,
                )
                val ack = withContext(Dispatchers.IO) {
                    try {
                        api.json.decodeFromString(DeckPinResponse.serializer(), raw)
                    } catch (e: Exception) {
                        throw CueApiException(200, null, detail = "Could not read the server response. ${e.message}")
                    }
                }
                // A null ack.pinned falls back to the requested value; pinnedAt is always the
                // server's, even when null.
                applyLocalPin(id, ack.pinned ?: pinned, ack.pinnedAt) // reconcile to the truth
            } catch (e: CueApiException) {
                // Revert to the pre-toggle pin, then pick the message: 404 means the deck no
                // longer exists on the server.
                applyLocalPin(id, previous.first, previous.second)
                pinError = when {
                    e.status == 404 -> UiText.Res(R.string.decks_pin_gone)
                    else -> failureText(e, pinFailedText(pinned))
                }
            } catch (e: Exception) {
                // Non-API failures (timeouts, I/O) get only the generic pin/unpin text.
                applyLocalPin(id, previous.first, previous.second) // revert the optimistic change
                pinError = pinFailedText(pinned)
            }
        }
    }

    private fun pinFailedText(pinned: Boolean): UiText =
        if (pinned) UiText.Res(R.string.decks_pin_failed) else UiText.Res(R.string.decks_unpin_failed)

    /**
     * For a non-2xx [CueApiException], the server's message or an HTTP-status line; otherwise [fallback].
     */
    private fun failureText(e: Exception, fallback: UiText): UiText {
        // Only a CueApiException carries a status and server message to show.
        val apiError = e as? CueApiException ?: return fallback
        if (apiError.status in 200..299) return fallback
        return UserFacingError.serverText(
            apiError.serverMessage,
            UiText.Res(R.string.decks_request_failed_http, apiError.status),
        )
    }

    /** The pin of deck [id] before an optimistic change — read from whichever local store holds it. */
    private fun currentPin(id: String): Pair<Boolean?, String?> {
        (state as? LoadState.Loaded)?.decks?.find { it.id == id }?.let { return it.pinned to it.pinnedAt }
        shelf.find { it.id == id }?.let { return it.pinned to it.pinnedAt }
        return null to null
    }

    /**
     * Apply just the pin fields (`pinned` + `pinnedAt`) to card [id] in the decks list and the shelf, wherever it
     * is held.
     */
    private fun applyLocalPin(id: String, pinned: Boolean?, pinnedAt: String?) {
        (state as? LoadState.Loaded)?.let { current ->
            if (current.decks.any { it.id == id }) {
                // State is replaced only when the deck is present, so an unrelated id leaves the
                // list untouched.
                state = LoadState.Loaded(current.decks.map { if (it.id == id) it.withPin(pinned, pinnedAt) else it })
            }
        }
        if (shelf.any { it.id == id }) {
            shelf = shelf.map { if (it.id == id) it.withPin(pinned, pinnedAt) else it }
        }
    }

    /** "Now" as an ISO-8601 instant string, for the optimistic pin timestamp. */
    private fun nowIso(): String = DateTimeFormatter.ISO_INSTANT.format(Instant.now())

    /**
     * Look up a deck by id: the loaded deck list, then an openable shelf card, then [storedDeck].
     */
    fun deck(id: String): Deck? {
        (state as? LoadState.Loaded)?.decks?.find { it.id == id }?.let { return it }
        // A shelf card that is not openable is skipped and the lookup falls through to storedDeck.
        shelf.find { it.id == id && it.isOpenable }?.let { return it.asDeck() }
        return storedDeck(id)
    }

    private companion object {
        /** How long the "new" highlight lingers. */
        const val HIGHLIGHT_MS = 6000L

        /** A non-forced load older than this re-fetches; a fresher one is a no-op. */
        const val STALE_AFTER_MS = 20_000L

        /** The debounce window that collapses a burst of change events into one refresh. */
        const val REFRESH_DEBOUNCE_MS = 400L
    }
}
