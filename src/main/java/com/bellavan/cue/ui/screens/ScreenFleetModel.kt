package com.bellavan.cue.ui.screens

import androidx.annotation.StringRes
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bellavan.cue.R
import com.bellavan.cue.core.CueApiException
import com.bellavan.cue.core.Deck
import com.bellavan.cue.core.UiText
import com.bellavan.cue.core.UserFacingError
import com.bellavan.cue.ui.present.GranteePresentErrors
import com.bellavan.cue.ui.present.GranteePresentStart
import com.bellavan.cue.ui.present.GranteeScreenStart
import com.bellavan.cue.ui.present.ScreenBookings
import com.bellavan.cue.ui.present.ScreenBookingsApi
import com.bellavan.cue.ui.present.ScreenCastOutcome
import com.bellavan.cue.ui.present.ScreenGrant
import com.bellavan.cue.ui.present.ScreensApi
import com.bellavan.cue.ui.present.ScreensMineResponse
import com.bellavan.cue.ui.present.ScreensMineState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive

/** The deck loader used when none is given: a block that always yields an empty deck list. */
internal fun decksLoaderFor(decks: List<Deck>?): suspend () -> List<Deck> = { decks.orEmpty() }

/** The friendly line a failed cast carries, or the generic cast failure. */
internal fun refusalText(cause: Throwable): UiText =
    (cause as? ScreenFleetModel.Refusal)?.text ?: UiText.Res(R.string.screens_cast_failed)

// The mutable model behind the fleet list + my row/detail: load/refresh, the
// per-screen action lock, and cast/claim. The pure fleet maps live in ScreenFleet.
class ScreenFleetModel(
    screensApi: ScreensApi,
    private val bookingsApi: ScreenBookingsApi,
    private val scope: CoroutineScope,
    // Read the decks for the Cast deck picker.
    private val decksLoader: suspend () -> List<Deck> = decksLoaderFor(null),
    // The shared-deck cast path; null makes castShared fail.
    startGrantee: GranteePresentStart? = null,
) {
    private val api = screensApi
    private val granteeTalks = startGrantee

    /**
     * The first load() replaces Loading with Loaded or Failed.
     */
    internal var state: ScreensMineState by mutableStateOf(ScreensMineState.Loading)
        private set

    var refreshing by mutableStateOf(false)
        private set

    // Screens with an action in flight.
    var busy by mutableStateOf<Set<String>>(emptySet())
        private set

    // The last action's outcome message.
    var detailMessage by mutableStateOf<UiText?>(null)
        private set

    // Decks for the Cast deck picker (null until first loaded).
    var decks by mutableStateOf<List<Deck>?>(null)
        private set

    // screenId -> live grants on that screen.
    var grants by mutableStateOf<Map<String, List<ScreenGrant>>>(emptyMap())
        private set

    // deckId -> navigable slide options.
    var slides by mutableStateOf<Map<String, List<ScreenPolicy.SlideOption>>>(emptyMap())
        private set

    // screenId -> the last openness set from here.
    var opennessSet by mutableStateOf<Map<String, String>>(emptyMap())
        private set

    var pendingOwnCode: String? = null

    val mine: ScreensMineResponse?
        get() = (state as? ScreensMineState.Loaded)?.response

    // Cast this owned screen to a deck shared with me (the grantee path); a
    // success hands back the room id, a refusal carries its friendly reason.
    suspend fun castShared(
        screenId: String,
        deckId: String,
    ): Result<String> {
        // Without a grantee starter this fails at once, before any network call.
        val talks = granteeTalks
            ?: return Result.failure(Refusal(R.string.grantee_present_failed))
        // A fresh starter is built on each call over the same ScreensApi.
        val start = GranteeScreenStart(talks, api)
        return when (val outcome = start.cast(screenId, deckId)) {
            is GranteeScreenStart.Outcome.Started -> Result.success(outcome.roomId)
            is GranteeScreenStart.Outcome.StartRefused ->
                Result.failure(Refusal(GranteePresentErrors.messageRes(outcome.error)))
            is GranteeScreenStart.Outcome.ScreenRefused -> {
                // An error that is not a CueApiException has no status or code to map, so it gets
                // the generic screen failure.
                val e = outcome.error as? CueApiException
                Result.failure(
                    when {
                        e == null -> Refusal(R.string.grantee_screen_failed)
                        // A 403 coded needs_pro falls through to the shared cast mapping. Any
                        // other 403 reads as forbidden on this screen.
                        e.status == 403 && e.code != "needs_pro" -> Refusal(R.string.grantee_screen_forbidden)
                        else -> castRefusal(e)
                    },
                )
            }
        }
    }

    // One fleet read: Loaded on success; on failure keep whatever is already shown
    // (a failed background refresh must not blank a good list) and only otherwise
    // surface the friendly error for the exact thing that was asked for.
    suspend fun load() {
        try {
            state = ScreensMineState.Loaded(api.screensMine())
        } catch (e: CancellationException) {
            // Rethrow cancellation so the catch-all below cannot swallow it and leave a cancelled
            // coroutine still writing state.
            throw e
        } catch (e: Exception) {
            // A failed refresh over a Loaded list leaves the list unchanged. Only Loading or an
            // earlier Failed becomes Failed.
            if (state !is ScreensMineState.Loaded) {
                state = ScreensMineState.Failed(
                    UserFacingError.message(
                        e,
                        UiText.Res(R.string.screens_load_failed_detail),
                    ),
                )
            }
        }
    }

    fun reload() {
        scope.launch { load() }
    }

    // Pull-to-refresh (or any manual refresh) against the fleet list.
    fun refresh() {
        // This drops a second refresh while one is running. The flag is reset in finally, so
        // cancellation cannot leave it stuck at true.
        if (refreshing) return
        refreshing = true
        scope.launch {
            try {
                load()
            } finally {
                refreshing = false
            }
        }
    }

    fun clearDetailMessage() {
        detailMessage = null
    }

    fun isBusy(screenId: String) = screenId in busy

    private fun action(
        screenId: String,
        block: suspend () -> Unit,
    ) {
        // This is the per-screen action lock. A second action on a screen already in busy is
        // dropped silently and never runs its block.
        if (isBusy(screenId)) return
        // Clear the last outcome so a stale message does not sit beside a new action.
        detailMessage = null
        // busy gets a new set each time rather than being changed in place, so the state holder
        // sees the write.
        busy = busy + screenId
        scope.launch {
            try {
                block()
            } finally {
                // Cleared in finally, so a failing or cancelled block still frees the screen.
                busy = busy - screenId
            }
        }
    }

    // Rename, reported once done. The list is patched in place from the answer;
    // no refetch.
    fun rename(
        screenId: String,
        text: String,
        onResult: (ScreenFleet.Rename) -> Unit,
    ) {
        scope.launch {
            val result = try {
                val r = api.label(screenId, text.trim())
                // The display name falls back from displayName to label to the trimmed input, so
                // it is never null.
                val display = r.displayName ?: r.label ?: text.trim()
                // This only patches a Loaded list. While Loading or Failed nothing is patched, but
                // the caller still gets Saved.
                mine?.let {
                    state = ScreensMineState.Loaded(
                        ScreenFleet.applyRename(it, screenId, r.label, display),
                    )
                }
                ScreenFleet.Rename.Saved(r.label, display, r.duplicate)
            } catch (e: CancellationException) {
                throw e
            } catch (e: CueApiException) {
                ScreenFleet.Rename.Failed(ScreenFleet.renameError(e.status, e.serverMessage))
            } catch (e: Exception) {
                // -1 stands for "no HTTP status", which is used throughout for non-API failures.
                ScreenFleet.Rename.Failed(ScreenFleet.renameError(-1, null))
            }
            onResult(result)
        }
    }

    fun identify(screenId: String) {
        action(screenId) {
            detailMessage = try {
                api.command(screenId, "identify")
                UiText.Res(R.string.screens_identifying)
            } catch (e: CancellationException) {
                throw e
            } catch (e: CueApiException) {
                ScreenFleet.commandError(e.status)
            } catch (e: Exception) {
                ScreenFleet.commandError(-1)
            }
        }
    }

    // End the screen, then refetch the fleet.
    fun end(screenId: String) {
        action(screenId) {
            try {
                api.screensEnd(screenId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                detailMessage = UiText.Res(R.string.screens_end_failed)
            }
            // The fleet is refetched even when ending failed, so the list matches the server
            // either way.
            load()
        }
    }

    // Keep the named deck on this screen; a limit or a failure shows as the
    // detail message.
    fun keep(
        screenId: String,
        deckId: String,
    ) {
        action(screenId) {
            try {
                val result = bookingsApi.create(screenId, deckId)
                val (view, error, max) = ScreenBookings.parseAnswer(
                    bookingsApi.json,
                    result.body,
                )
                // Any outcome other than Limit or Failed is a success and leaves detailMessage
                // null.
                when (val r = ScreenBookings.keepFromCreate(result.code, view, error, max)) {
                    is ScreenBookings.Keep.Limit -> detailMessage = ScreenBookings.limitText(r.max)
                    is ScreenBookings.Keep.Failed -> detailMessage = r.text
                    else -> Unit
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                detailMessage = UiText.Res(R.string.screens_keep_failed)
            }
            load()
        }
    }

    // Drop one keep; a 409 answer counts as done.
    fun removeBooking(
        screenId: String,
        bookingId: String,
    ) {
        action(screenId) {
            try {
                val s = bookingsApi.cancel(bookingId).code
                // Any 2xx counts as done, and so does 409. For example, 204 and 409 are silent,
                // while 404 shows the failure text.
                if (s !in 200..299 && s != 409) detailMessage = UiText.Res(R.string.screens_remove_booking_failed)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                detailMessage = UiText.Res(R.string.screens_remove_booking_failed)
            }
            load()
        }
    }

    /**
     * This carries the user-facing line, not an exception message. Callers read text from the
     * failed Result.
     */
    class Refusal(val text: UiText) : Exception() {
        constructor(@StringRes res: Int) : this(UiText.Res(res))
    }

    data class OwnedScreen(val screenId: String, val displayName: String?)

    // Cast a deck to a screen; a success hands back the live room id.
    suspend fun cast(screenId: String, deckId: String): Result<String> {
        return try {
            val r = api.screensCast(screenId, deckId, null)
            val room = r.roomId
            // A null or empty room id counts as a failure even though the call returned.
            if (!room.isNullOrEmpty()) Result.success(room)
            else Result.failure(Refusal(R.string.screens_cast_no_room))
        } catch (e: CancellationException) {
            throw e
        } catch (e: CueApiException) {
            Result.failure(castRefusal(e))
        } catch (e: Exception) {
            Result.failure(Refusal(R.string.screens_cast_failed))
        }
    }

    // One mapping from a cast refusal to its friendly line.
    private fun castRefusal(e: CueApiException): Refusal =
        Refusal(
            ScreenCastOutcome.from(e.status, e.serverMessage, e.code).text
                ?: UiText.Res(R.string.screens_cast_failed),
        )

    // Claim a screen by its code, then refetch the fleet.
    suspend fun own(code: String): Result<OwnedScreen> =
        try {
            val response = api.own(code)
            // Refetch before answering, so the claimed screen is already in the list when the
            // caller moves on. load rethrows only cancellation.
            load()
            // The name falls back to the label and may still be null.
            Result.success(OwnedScreen(response.screenId, response.displayName ?: response.label))
        } catch (e: CancellationException) {
            throw e
        } catch (e: CueApiException) {
            Result.failure(
                Refusal(ScreenFleet.ownError(e.status, e.serverMessage, e.code)),
            )
        } catch (e: Exception) {
            Result.failure(Refusal(ScreenFleet.ownError(-1, null, null)))
        }

    // The deck list for the Cast deck picker, best-effort. A load failure keeps
    // whatever was already shown; "no decks yet" stays a distinct, valid fact.
    suspend fun loadDecks() {
        decks = try {
            decksLoader()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // On failure the last list is kept. A first failure gives an empty list, so after any
            // load attempt decks is no longer null.
            decks ?: emptyList()
        }
    }

    // Slide options for a deck's scope picker: the deck viewer bundle's nav
    // titles + hidden set + default language, folded through ScreenPolicy's
    // pure derivation. A load failure shows as the detail message.
    suspend fun loadSlides(deckId: String) {
        try {
            val b = api.viewerBundle(deckId)
            // This adds or replaces only this deck's entry and leaves other decks' options alone.
            slides = slides + (
                deckId to ScreenPolicy.slideOptions(
                    b.navTitles,
                    b.hidden,
                    b.defaultLang,
                    b.slideCount,
                )
                )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            detailMessage = UiText.Res(R.string.screens_slides_load_failed)
        }
    }

    // Live access per screen (owner read); best-effort and silent.
    suspend fun loadGrants(screenId: String) {
        try {
            grants = grants + (screenId to api.grants(screenId))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Keep whatever was shown; the grant block simply stays as it is.
        }
    }

    // Share the screen with a grantee by e-mail. onResult gets null on success
    // (grants and the fleet are then refetched), otherwise the friendly reason.
    fun addGrant(
        screenId: String,
        email: String,
        rights: ScreenPolicy.Rights,
        duration: ScreenPolicy.GrantDuration,
        onResult: (UiText?) -> Unit,
    ) {
        // A malformed address is refused before the lock is checked or anything is launched.
        if (!ScreenPolicy.looksLikeEmail(email)) {
            onResult(UiText.Res(R.string.screens_grant_invalid_email))
            return
        }
        // Unlike action(), a busy screen is reported to the caller instead of being dropped
        // silently.
        if (isBusy(screenId)) {
            onResult(UiText.Res(R.string.screens_grant_busy))
            return
        }
        action(screenId) {
            val error: UiText? = try {
                api.grant(
                    screenId = screenId,
                    email = email.trim(),
                    rights = rights,
                    expiresAt = duration.expiresAt(),
                )
                null
            } catch (e: CancellationException) {
                throw e
            } catch (e: CueApiException) {
                ScreenPolicy.grantError(e.status, e.serverMessage)
            } catch (e: Exception) {
                ScreenPolicy.grantError(-1, null)
            }
            // The caller hears the outcome before the refetches run.
            onResult(error) // null = success
            // On failure grants and the fleet are not refetched.
            if (error != null) return@action
            loadGrants(screenId)
            load()
        }
    }

    // Revoke one grantee's live access.
    fun revokeGrant(
        screenId: String,
        email: String,
    ) {
        action(screenId) {
            try {
                api.revokeGrant(screenId, email)
            } catch (e: CancellationException) {
                throw e
            } catch (e: CueApiException) {
                detailMessage = ScreenPolicy.revokeError(e.status)
            } catch (e: Exception) {
                detailMessage = ScreenPolicy.revokeError(-1)
            }
            // Refetch even when the revoke failed, so the grant block reflects the server.
            loadGrants(screenId)
            load()
        }
    }

    // Pause or resume the screen's idle loop: flipped optimistically, and a
    // failed write reverts the flip and says why.
    fun setIdleLoopPaused(screenId: String, paused: Boolean) {
        action(screenId) {
            // Capture the value before the optimistic flip. It is null when the screen is not in a
            // Loaded list, and then no revert happens.
            val previous = ScreenFleet.find(mine, screenId)?.idleLoopPaused
            applyIdleLoopPaused(screenId, paused)
            try {
                api.policy(screenId, PolicyPatch.idleLoopPaused(paused))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Put back the captured value, not !paused, so a flip that made no change is
                // undone correctly.
                if (previous != null) applyIdleLoopPaused(screenId, previous)
                detailMessage = (e as? CueApiException)?.let {
                    ScreenPolicy.policyError(it.status, it.serverMessage)
                } ?: ScreenPolicy.policyError(-1, null)
            }
            // The refetch runs after success or failure and replaces the local patch with the
            // server's value.
            load()
        }
    }

    // Patch one reading in place — no refetch.
    private fun applyIdleLoopPaused(screenId: String, paused: Boolean) {
        mine?.let {
            state = ScreensMineState.Loaded(ScreenFleet.applyIdleLoopPaused(it, screenId, paused))
        }
    }

    // Owner policy write. The action lock guarantees one write in flight per
    // screen; the response is not patched in — a refetch follows.
    fun setPolicy(
        screenId: String,
        patch: PolicyPatch,
    ) {
        action(screenId) {
            try {
                api.policy(screenId, patch)
                // Track the openness this owner asked for.
                (patch.fields["openness"] as? JsonPrimitive)?.content?.let {
                    opennessSet = opennessSet + (screenId to it)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: CueApiException) {
                detailMessage = ScreenPolicy.policyError(e.status, e.serverMessage)
            } catch (e: Exception) {
                detailMessage = ScreenPolicy.policyError(-1, null)
            }
            load()
        }
    }

    // The open drawer's detail poll: a plain refetch, skipped while an action is
    // in flight (an in-flight action refetches itself).
    suspend fun pollDetail(screenId: String) {
        // A busy screen's action refetches on its own, so polling now would only duplicate that
        // read.
        if (isBusy(screenId)) return
        load()
    }

    companion object {
        // Poll period of the open drawer's detail.
        const val DETAIL_POLL_MS: Long = 10_000
    }
}
