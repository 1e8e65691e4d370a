package com.bellavan.cue.ui.present

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.bellavan.cue.R
import com.bellavan.cue.core.AskFrame
import com.bellavan.cue.core.AskFrames
import com.bellavan.cue.core.AskOrder
import com.bellavan.cue.core.AskSpec
import com.bellavan.cue.core.AsksApi
import com.bellavan.cue.core.AsksDecisions
import com.bellavan.cue.core.RoomEvent
import com.bellavan.cue.core.SlideAskHold
import com.bellavan.cue.core.UiText
import com.bellavan.cue.core.deckRoomSnapshot
import com.bellavan.cue.core.stateCode
import com.bellavan.cue.ui.viewer.DeckReportPayload

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The presenter's live-audience asks: the resolved ask set, the report-declared asks, the
 * per-action one-shots (`busy` rows), and the rehearsal sample.
 */
class PresentAsksModel(
    private val api: AsksApi,
    private val presentationId: () -> String,
    private val scope: CoroutineScope,
    private val token: () -> String?,
    /** In rehearsal, actions run against a local sample and nothing reaches the server. */
    private val isRehearsal: () -> Boolean,
    /** Whether this device drives the room; gates the suggestion's action. */
    private val canDriveRoom: () -> Boolean = { true },
) {
    /** The resolved asks. */
    var frames: Map<String, AskFrame> by mutableStateOf(emptyMap())
        private set

    /** Asks the current slide's deck declares, for the panel's
     * expected-but-not-yet-posted rows. */
    var reportAsks: List<String> by mutableStateOf(emptyList())
        private set

    /** Ask ids with a presenter one-shot in flight. */
    var busy: Set<String> by mutableStateOf(emptySet())
        private set

    /** Ask ids whose last action the room did not relay. A refused action drops the id. */
    var notDelivered: Set<String> by mutableStateOf(emptySet())
        private set

    /** A localized action error, shown by the panel. */
    var actionError: UiText? by mutableStateOf(null)
        private set

    /** Bumps on each change worth a snapshot push, while the deck accepts the room. */
    var pushSeq: Int by mutableIntStateOf(0)
        private set

    /** The rehearsal sample's one conversation (null, [SAMPLE_OPEN] or
     * [SAMPLE_REVEALED]). Local-only. */
    var sampleState: String? by mutableStateOf(null)
        private set

    /** Rehearsal sequence, advanced per local sample op. */
    private var localRev = 0L

    private var lastPosition: Pair<Int, Int>? = null
    private var healJob: Job? = null
    private val actionJobs = mutableMapOf<String, Job>()

    /** Whether the latest deck report accepts the room; pushes only count while it does. */
    private var acceptsRoom = false

    /** The audience's go-back suggestion reported by the deck. */
    var suggestion: Suggestion? by mutableStateOf(null)
        private set

    /** Whether the current suggestion can act: there is one and this device drives the room. */
    val suggestionActionable: Boolean get() = suggestion != null && canDriveRoom()

    /** The last suggestion this device took or dismissed: a re-report of the same value
     * does not bring it back. Never blocks a genuinely new revision (compare-by-value). */
    private var dismissedSuggestion: Suggestion? = null

    /** The pre-reveal fold over report posts — pure logic, in core. */
    private var hold: SlideAskHold = SlideAskHold.NONE

    private val json = Json { ignoreUnknownKeys = true }

    fun adoptSpecs(declared: Map<String, com.bellavan.cue.core.AskSpec>) {
        specs = declared
    }

    var specs: Map<String, com.bellavan.cue.core.AskSpec> by mutableStateOf(emptyMap())
        private set

    val declaresAsks: Boolean get() = specs.isNotEmpty()

    val openCount: Int get() = frames.values.count { it.isOpen }

    val rows: List<String> get() = AskOrder.panelRows(reportAsks, specs.keys, frames)

    // ── The room echoes ─────────────────────────────────────────────────────────

    fun apply(event: RoomEvent) {
        when (event) {
            is RoomEvent.State -> event.state.asks?.let { adopt(AskFrames.applyState(frames, it)) }
            is RoomEvent.Ask -> adopt(AskFrames.applyFrame(frames, event.frame))
            is RoomEvent.AskRemoved -> adopt(AskFrames.remove(frames, event.askId))
            else -> {}
        }
    }

    /** Adopt the next frames; a change enqueues a snapshot push. */
    private fun adopt(next: Map<String, AskFrame>) {
        // An identical echo neither reassigns state nor bumps pushSeq.
        if (next == frames) return
        frames = next
        bump()
    }


    // ── Deck reports ────────────────────────────────────────────────────────────

    fun heal() {
        // Healing needs declared asks and a live presentation. Rehearsal frames are local and must
        // not be overwritten by server state.
        if (isRehearsal() || presentationId().isEmpty() || specs.isEmpty()) return
        // Only the latest heal may adopt, so an older state fetch cannot land after a newer one.
        healJob?.cancel()
        healJob = scope.launch {
            val t = token() ?: return@launch
            val s = api.state(presentationId(), t) ?: return@launch
            // An empty ask list from the server leaves the current frames untouched.
            if (s.asks.isEmpty()) return@launch
            adopt(AskFrames.applyState(frames, s.asks))
        }
    }

    /** Route a deck report: fold the pre-reveal hold, declare the slide's asks, and open or
     * reveal what the deck's decisions call for. */
    fun report(payload: DeckReportPayload) {
        val position = payload.slideIndex to payload.stepIndex
        // The first report never counts as a move, since there is no earlier position to compare
        // against.
        val moved = lastPosition != null && lastPosition != position
        lastPosition = position

        // Pre-reveal: hide the asks a slide carries until its reveal step.
        // The fold itself lives in core (SlideAskHold).
        hold = hold.fold(payload.slideIndex, payload.carriesSlideFields, payload.asks, payload.inlineInput)
        // The panel's expected rows always follow the folded hold, not the raw payload asks.
        reportAsks = hold.asks

        val wasAccepting = acceptsRoom
        acceptsRoom = payload.acceptsRoom

        // A move clears the previous slide's suggestion.
        if (moved) { clearSuggestion(); dismissedSuggestion = null }
        // Every decision that is not Open is sent as "reveal". The current busy set is passed
        // along, and act also drops ids that are already busy.
        AsksDecisions.decide(
            payload.asks,
            payload.reveals,
            frames,
            specs.keys,
            busy,
        ).forEach { act(it.askId, if (it.action == AsksDecisions.Action.Open) "open" else "reveal", payload.slideIndex) }

        // While the deck accepts the room, every report bumps even when nothing changed, so the
        // snapshot is re-pushed on each accepted report.
        if (!acceptsRoom && !wasAccepting) return
        bump()
    }

    fun resetSlideHold() {
        // This clears both the fold and the expected rows, so the next report starts a fresh hold.
        hold = SlideAskHold.NONE
        reportAsks = emptyList()
    }

    fun onDeckSuggest(raw: String) {
        // Malformed or non-object JSON returns here and keeps the current suggestion. Only a
        // parsed body without a usable slideIndex clears it.
        val obj = try {
            json.parseToJsonElement(raw) as? JsonObject
        } catch (e: Exception) {
            null
        } ?: return
        // A missing or non-numeric slideIndex clears the suggestion; fractions truncate
        // toward zero.
        val index = (obj["slideIndex"] as? JsonPrimitive)?.takeIf { !it.isString }
            ?.content?.toDoubleOrNull()?.toInt()
        // Quoted numbers are rejected, so "3" clears. A value of 2.9 gives slide 2, and -0.5
        // truncates to 0, which is accepted.
        if (index == null || index < 0) {
            clearSuggestion()
            return
        }
        // A negative or missing stepIndex becomes 0. A reason longer than REASON_MAX (120) is cut,
        // and a blank one becomes null.
        val next = Suggestion(
            slideIndex = index,
            stepIndex = (obj["stepIndex"] as? JsonPrimitive)?.takeIf { !it.isString }
                ?.content?.toDoubleOrNull()?.toInt()?.coerceAtLeast(0) ?: 0,
            reason = (obj["reason"] as? JsonPrimitive)?.takeIf { it.isString }?.content
                ?.take(REASON_MAX)?.ifBlank { null },
        )
        // Value dedup: a revision already shown, dismissed or taken must not flicker the
        // affordance.
        if (next != suggestion && next != dismissedSuggestion) suggestion = next
    }

    fun clearSuggestion() { suggestion = null }

    fun dismissSuggestion() { dismissedSuggestion = suggestion; suggestion = null }

    /** Take the suggestion for the hand-off; null unless actionable. */
    fun takeSuggestion(): Suggestion? {
        // A taken suggestion is remembered like a dismissed one, so the deck re-reporting the same
        // value does not bring it back.
        val s = suggestion?.takeIf { suggestionActionable } ?: return null
        dismissedSuggestion = s
        suggestion = null
        return s
    }

    // ── Presenter actions ────────────────────────────────────────────────────────

    /** A presenter one-shot; `busy` flags its row. `slide` is the deck's slide index at
     * send time. */
    fun act(askId: String, action: String, slide: Int? = null) {
        // Only asks in the declared specs can be acted on, in rehearsal as well as live.
        if (askId !in specs) return // undeclared ask
        if (askId in busy) return
        actionError = null
        if (isRehearsal()) {
            rehearse(askId, action)
            return
        }
        val id = presentationId()
        if (id.isEmpty()) return
        // The row is marked busy before the launch, so taps that arrive before the result are
        // dropped by the check above.
        busy = busy + askId
        actionJobs[askId] = scope.launch {
            try {
                val t = token()
                if (t.isNullOrEmpty()) {
                    actionError = UiText.Res(R.string.present_ask_not_connected)
                } else {
                    val result = api.act(id, t, askId, action, slide)
                    when (result) {
                        is AsksApi.ActionResult.Refused -> {
                            // A refused action clears the not-delivered flag and shows why.
                            notDelivered = notDelivered - askId
                            actionError = refusalText(action, result.reason)
                        }
                        is AsksApi.ActionResult.Done -> {
                            // Adopt the echo's frame; discard removes its row.
                            if (result.removed) adopt(AskFrames.remove(frames, askId))
                            else result.frame?.let { adopt(AskFrames.applyFrame(frames, it)) }
                            // Done without relay flags the row as not delivered. A later relayed
                            // Done for the same ask clears the flag.
                            notDelivered = if (result.relayed) notDelivered - askId else notDelivered + askId
                        }
                    }
                }
            } finally {
                // This runs on every exit, including a missing token, an exception or
                // cancellation, so a row never stays busy.
                busy = busy - askId
            }
        }
    }

    /** The local sample: local results only, nothing to the server. Each op advances a
     * local rev. */
    private fun rehearse(askId: String, action: String) {
        val frame = frames[askId]
        // The local rev advances and the model bumps even when the op changes nothing, for example
        // "open" on an existing frame.
        localRev += 1
        val kind = specs[askId]?.kind ?: ""
        when (action) {
            "reopen" -> {
                if (frame != null && !frame.isOpen) {
                    // Reopen starts a fresh open frame one round on, so round 2 becomes round 3,
                    // and only from a frame that is not open.
                    frames = frames + (askId to sampleFrame(askId, kind, frame.round + 1))
                    sampleState = SAMPLE_OPEN
                }
            }
            "reveal" -> {
                if (frame != null) {
                    // In rehearsal, reveal closes and reveals in one step, whether or not the
                    // frame was still open.
                    frames = frames + (askId to frame.copy(status = "closed", revealed = true, rev = localRev))
                    sampleState = SAMPLE_REVEALED
                }
            }
            "open" -> {
                if (frame == null) {
                    frames = frames + (askId to sampleFrame(askId, kind, 1))
                    sampleState = SAMPLE_OPEN
                }
            }
            "close" -> {
                if (frame != null && frame.isOpen) {
                    frames = frames + (askId to frame.copy(status = "closed", rev = localRev))
                }
            }
            "discard" -> {
                frames = frames - askId
                // While any revealed frame remains, sampleState stays as it was. Otherwise it
                // falls back to open, or to null once no frames are left.
                if (frames.values.none { it.revealed }) {
                    sampleState = if (frames.isNotEmpty()) SAMPLE_OPEN else null
                }
            }
        }
        bump()
    }

    // A new sample frame is stamped with the local rev current at the time of the op.
    private fun sampleFrame(askId: String, kind: String, round: Int): AskFrame =
        AskFrame(askId, round, kind, "open", false, 0, rev = localRev)

    fun clearActionError() { actionError = null }

    /** Drop the one-shot anchors so a stale coroutine cannot write a torn-down / re-prepared model. */
    fun teardown() { healJob?.cancel(); healJob = null; actionJobs.values.forEach { it.cancel() }; actionJobs.clear() }

    private fun bump() {
        // Changes made while the deck does not accept the room are not counted, so nothing is
        // pushed for them later.
        if (!acceptsRoom) return
        pushSeq += 1
    }

    /** The presenter's snapshot body: the sample in rehearsal, the resolved frames live. */
    fun snapshot(joined: Int?): String =
        if (isRehearsal()) {
            // The rehearsal snapshot carries no frames, only the sample state, which reads as open
            // before any sample op has run.
            deckRoomSnapshot("sample", "presenter", emptyMap(), emptyMap(), sampleState ?: SAMPLE_OPEN, null)
        } else {
            deckRoomSnapshot("live", "presenter", frames, emptyMap(), joined = joined)
        }

    // Refusal types are checked before state codes, so a matching state code wins over the
    // Unreachable message. Anything unmatched falls back to a per-action failure text.
    private fun refusalText(action: String, reason: AsksApi.Refusal): UiText = when {
        reason is AsksApi.Refusal.Gone -> UiText.Res(R.string.present_presentation_ended)
        reason is AsksApi.Refusal.Forbidden -> UiText.Res(R.string.present_ask_not_connected)
        reason is AsksApi.Refusal.UnknownAsk -> UiText.Res(R.string.present_ask_unknown)
        reason.stateCode == "rehearsal" -> UiText.Res(R.string.present_ask_rehearsal)
        reason.stateCode == "idle" -> UiText.Res(R.string.present_ask_not_opened)
        reason.stateCode == "open" -> UiText.Res(R.string.present_ask_already_open)
        reason.stateCode == "closed" -> UiText.Res(R.string.present_ask_already_closed)
        reason.stateCode == "rounds" -> UiText.Res(R.string.present_ask_no_more_rounds)
        // Unreachable already carries its message.
        reason is AsksApi.Refusal.Unreachable -> reason.message
        else -> UiText.Res(
            when (action) {
                "reopen" -> R.string.present_ask_failed_reopen
                "reveal" -> R.string.present_ask_failed_reveal
                "open" -> R.string.present_ask_failed_open
                "close" -> R.string.present_ask_failed_close
                "discard" -> R.string.present_ask_failed_discard
                else -> R.string.present_ask_failed
            },
        )
    }

    data class Suggestion(val slideIndex: Int, val stepIndex: Int, val reason: String?)

    companion object {
        const val REASON_MAX = 120

        // The sample's single conversation state.
        const val SAMPLE_OPEN = "open"
        const val SAMPLE_REVEALED = "revealed"
    }
}
