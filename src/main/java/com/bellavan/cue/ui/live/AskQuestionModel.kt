package com.bellavan.cue.ui.live

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bellavan.cue.R
import com.bellavan.cue.core.AskQuestionRequest
import com.bellavan.cue.core.CueApi
import com.bellavan.cue.core.CueApiException
import com.bellavan.cue.core.QuestionStatus
import com.bellavan.cue.core.QuestionStatusLookupRequest
import com.bellavan.cue.core.UiText
import com.bellavan.cue.core.UserFacingError
import com.bellavan.cue.core.askQuestion
import com.bellavan.cue.core.questionStatuses
import kotlin.coroutines.cancellation.CancellationException

/**
 * The audience "ask a question" flow. Mutable presentation state → a plain class, like
 * [AnswerFlow].
 *
 *  - per-question status is only what the server reported ([statuses]);
 *  - the remembered ids are capped at [ASKED_IDS_MAX]; the oldest is dropped first;
 *  - errors map to fixed localized copy, or the server's message through [UserFacingError].
 */
class AskQuestionModel {

    /** Status chip of the most recent ask. */
    enum class Chip { Queued, Sent, Answered }

    var text by mutableStateOf("")
        private set

    /** Optional name, sent with the ask; never required. */
    var name by mutableStateOf("")
        private set

    var sending by mutableStateOf(false)
        private set

    /** A localized notice, or null. */
    var errorText by mutableStateOf<UiText?>(null)
        private set
    var askedIds by mutableStateOf<List<String>>(emptyList())
        private set
    var statuses by mutableStateOf<Map<String, String>>(emptyMap())
        private set

    /** Cap reached — a lockout that [clearError] never clears. */
    var capped by mutableStateOf(false)
        private set

    fun editText(value: String) {
        text = if (value.length > TEXT_MAX) value.take(TEXT_MAX) else value
    }

    fun editName(value: String) {
        name = if (value.length > NAME_MAX) value.take(NAME_MAX) else value
    }

    /** Most recent ask id — drives the inline status chip. */
    val askedId: String? get() = askedIds.lastOrNull()

    /** Queued before any ask, Answered once the server reports the latest ask answered,
     * Sent otherwise. */
    val chip: Chip
        get() {
            val id = askedId
            return when {
                id == null -> Chip.Queued
                // Any other known status keeps the chip on Sent.
                statuses[id] == "answered" -> Chip.Answered
                else -> Chip.Sent
            }
        }

    val used: Int get() = text.length
    val trimmedText: String get() = text.trim()
    /**
     * Text made only of whitespace trims to empty and cannot be sent.
     */
    val canSend: Boolean get() = trimmedText.isNotEmpty() && !sending && !capped
    val trimmedName: String? get() = name.trim().takeIf { it.isNotEmpty() }

    /** Mutate before the await so a double-tap can't fire two POSTs. */
    fun began() {
        sending = true
        errorText = null
    }

    /** Records a successful ask: the id moves to the last position with status "queued";
     * past [ASKED_IDS_MAX] the oldest id and its status are dropped. The text clears only
     * on success. */
    fun succeeded(id: String) {
        sending = false
        errorText = null
        // With an empty id the form still leaves the sending state, but nothing is remembered and
        // the text is kept.
        if (id.isEmpty()) return
        // Filter, then append: a repeated id moves to the end instead of appearing twice, e.g. [a,
        // b, c] + b gives [a, c, b].
        val rebooked = askedIds.filter { it != id } + id
        // A re-sent id starts over at "queued", even if it was answered before.
        var nextStatuses = statuses + (id to "queued")
        // Each call adds at most one id, so dropping one is enough: 20 remembered ids plus a new
        // one makes 21, and dropping the first leaves 20.
        val trimmedIds = if (rebooked.size > ASKED_IDS_MAX) {
            val evict = rebooked.first()
            nextStatuses = nextStatuses - evict
            rebooked.drop(1)
        } else {
            rebooked
        }
        askedIds = trimmedIds
        statuses = nextStatuses
        text = ""
    }

    /** Map a failed POST to a notice: the cap locks the form, a rate limit explains itself,
     * anything else uses the server's message or a generic fallback. */
    fun failed(error: Throwable) {
        sending = false
        val api = error as? CueApiException
        errorText = when {
            // Must come before the plain 429 branch, since both match status 429; only the "cap"
            // code sets the lasting lockout.
            api != null && api.status == 429 && api.code == "cap" -> {
                capped = true
                UiText.Res(R.string.live_ask_capped)
            }
            api != null && api.status == 429 -> UiText.Res(R.string.live_ask_rate_limited)
            else -> UserFacingError.serverText(api?.serverMessage, UiText.Res(R.string.live_ask_send_failed))
        }
    }

    /** Apply one status push. Only known statuses for remembered ids apply. */
    fun applyStatus(id: String, status: String) {
        // Ignoring pushes for ids that are not remembered keeps [statuses] keyed only by ids in
        // [askedIds].
        if (id !in askedIds || !QuestionStatus.isKnown(status)) return
        statuses = statuses + (id to status)
    }

    /**
     * Merge the server-reported statuses of remembered ids; unknown statuses are ignored.
     */
    fun reconcile(map: Map<String, String>) {
        val reported = map.filterKeys { it in askedIds }.filterValues { QuestionStatus.isKnown(it) }
        if (reported.isEmpty()) return // keeps the previous statuses
        statuses = statuses + reported
    }

    /** Dismiss a transient notice — never the cap lockout. */
    fun clearError() {
        if (capped) return
        errorText = null
    }

    /**
     * Send the ask: does nothing when [canSend] is false, shows "not connected" without a
     * token, and otherwise posts the capped text, a non-negative slide, a short language code
     * and the capped name.
     */
    suspend fun send(api: CueApi, presentationId: String, token: String?, slide: Int?, lang: String?) {
        // While [sending] is true, [canSend] is false, so a second tap returns here.
        if (!canSend) return
        if (token.isNullOrEmpty()) {
            errorText = UiText.Res(R.string.live_ask_not_connected)
            return
        }
        // Caps again here; the fields already cap on edit.
        val normalized = trimmedText.take(TEXT_MAX)
        val request = AskQuestionRequest(
            token = token,
            text = normalized,
            slide = slide?.coerceAtLeast(0),
            lang = lang?.takeIf { it.isNotEmpty() && it.length <= 8 },
            name = trimmedName?.take(NAME_MAX),
        )
        began()
        try {
            val result = api.askQuestion(presentationId, request)
            succeeded(result.id)
        } catch (e: CancellationException) {
            sending = false
            throw e
        } catch (e: Exception) {
            failed(e)
        }
    }

    /**
     * Refresh statuses from the server for the last [ASKED_IDS_MAX] ids. A failure keeps the
     * last known statuses.
     */
    suspend fun reconcileWith(api: CueApi, presentationId: String, token: String?) {
        // Bounds the lookup to at most [ASKED_IDS_MAX] ids.
        val ids = askedIds.takeLast(ASKED_IDS_MAX)
        if (ids.isEmpty() || token.isNullOrEmpty()) return
        val map = try {
            api.questionStatuses(presentationId, QuestionStatusLookupRequest(token, ids))
        } catch (e: Exception) {
            // On failure, return before [reconcile], so the known statuses stay as they were.
            return
        }
        reconcile(map)
    }

    companion object {
        // Input caps, enforced on edit and again on send.
        const val TEXT_MAX = 280
        const val NAME_MAX = 40

        /** Most ids remembered and polled. */
        const val ASKED_IDS_MAX = 20
    }
}
