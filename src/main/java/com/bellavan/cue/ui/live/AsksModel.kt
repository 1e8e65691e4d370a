package com.bellavan.cue.ui.live

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.bellavan.cue.core.AskClientStore
import com.bellavan.cue.core.AskFrame
import com.bellavan.cue.core.AskFrames
import com.bellavan.cue.core.AskMine
import com.bellavan.cue.core.AskOrder
import com.bellavan.cue.core.AskSpec
import com.bellavan.cue.core.AskValue
import com.bellavan.cue.core.AskValues
import com.bellavan.cue.core.AsksApi
import com.bellavan.cue.core.RoomEvent
import com.bellavan.cue.core.SlideAskHold
import com.bellavan.cue.core.askValueFrom
import com.bellavan.cue.core.deckRoomSnapshot
import com.bellavan.cue.core.optionLabel
import com.bellavan.cue.core.questionText
import com.bellavan.cue.ui.viewer.DeckReportPayload

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The shared ask module of a deck-room viewer. The platform drives it from the room it holds open:
 *  - every [RoomEvent] from the room goes to [apply] (`state.asks` and single `ask` frames fold
 *    into one frame per ask);
 *  - the page's live facts for the current slide go to [report];
 *  - [heal] re-reads the viewer's own answers from the server;
 *  - the platform renders the question bar from [barAskId], and the sheet from [draft]/[flow].
 *
 * The sheet auto-presents at most once per round and ask. A dismissal mutes only the arrival on
 * the slide it happened on.
 *
 * @param store local store for the client id and the viewer's own answers.
 */
class AsksModel(
    private val api: AsksApi,
    private val store: AskClientStore,
    presentationId: String,
    private val scope: CoroutineScope,
    /** The member's token; null or empty = unauthenticated. */
    private val token: () -> String?,
    /** The slide the viewer is on — sent with each answer. */
    private val slide: () -> Int,
    private val lang: () -> String,
    private val slideSeenDwell: suspend () -> Unit = { delay(SLIDE_SEEN_MS) },
) {
    companion object {
        /** How often a refused answer is retried after the wait the refusal names. */
        const val RATE_RETRIES = 4

        /** How long a slide has to stay shown before it counts as seen. */
        const val SLIDE_SEEN_MS = 1500L
    }

    private val presentationId = presentationId

    private val json = Json { ignoreUnknownKeys = true }

    // Read on first use, so the store is not touched at construction.
    private val clientId by lazy { store.clientId(presentationId) }

    // ---- reduced room state --------------------------------------------------------------------
    /** What the presented deck declared ([adoptSpecs]). */
    var specs by mutableStateOf<Map<String, AskSpec>>(emptyMap())
        private set

    var frames by mutableStateOf<Map<String, AskFrame>>(emptyMap())
        private set

    var mine by mutableStateOf<Map<String, AskMine>>(emptyMap())
        private set

    /** Non-empty declarations mean the deck asks. */
    val declaresAsks: Boolean get() = specs.isNotEmpty()

    /** Adopted from the deck's declared asks; the stored answers fold in on adoption. */
    fun adoptSpecs(declared: Map<String, AskSpec>) {
        specs = declared
        if (declared.isEmpty()) return
        val stored = store.mine(presentationId)
        // Map plus lets the right side win, so answers already held in memory override the stored
        // copy of the same ask.
        if (stored.isNotEmpty()) mine = stored + mine
        bump()
    }

    /** The reducer seam: folds every room event into [frames] and the room's slide. */
    fun apply(event: RoomEvent) {
        when (event) {
            is RoomEvent.State -> {
                observeSlide(event.state.tuple.slideIndex)
                event.state.asks?.let { adopt(AskFrames.applyState(frames, it)) }
            }
            is RoomEvent.Goto -> observeSlide(event.tuple.slideIndex)
            is RoomEvent.Ask -> adopt(AskFrames.applyFrame(frames, event.frame))
            is RoomEvent.AskRemoved -> adopt(AskFrames.remove(frames, event.askId))
            else -> Unit
        }
    }

    /**
     * The slide the room is on. Every change of it is a new arrival, counted in [arrival];
     * [arrivalSeen] tells whether the arrived slide had already been seen.
     */
    private var roomSlide: Int? = null
    private var reportSlide: Int? = null
    private var arrival = 0
    private var arrivalSeen = false

    private fun observeSlide(slide: Int) {
        // A repeated report of the same slide is not a new arrival, so a dismissal keeps muting
        // it.
        if (roomSlide == slide) return
        roomSlide = slide
        // Compared against dismissedArrival; a fresh arrival clears the mute without resetting
        // anything.
        arrival++
        arrivalSeen = slide in seenSlides
    }

    // ---- fold + grid preview -------------------------------------------------------------------
    private fun adopt(next: Map<String, AskFrame>) {
        // A fold that changes nothing returns early, so it neither ticks [pushSeq] nor re-runs
        // auto-present.
        if (next === frames || next == frames) return
        frames = next
        // An open sheet whose ask was removed closes; one whose ask stopped being open stays up
        // but is told the room closed it.
        sheetAskId?.let { id ->
            if (id !in frames) closeSheet()
            else if (frames[id]?.isOpen != true) flow.roomClosedTheAsk()
        }
        autoPresent()
        bump()
    }

    // ---- per-slide bookkeeping ----------------------------------------------------------------
    /** The live facts for the current slide, pushed by the platform. [inlineInput] are the ask
     *  ids the slide answers inline, so the sheet never covers them. */
    fun report(payload: DeckReportPayload) {
        reportSlide = payload.slideIndex
        // Facts fold over earlier reports rather than replacing them.
        hold = hold.fold(
            payload.slideIndex,
            payload.carriesSlideFields,
            payload.asks,
            payload.inlineInput,
        )
        reportAsks = hold.asks
        inlineInput = hold.inlineInput.toSet()
        noteSlide(payload.slideIndex)
        // The acceptance before this report, read before it is overwritten.
        val openedIncluded = acceptsRoom
        acceptsRoom = payload.acceptsRoom
        autoPresent()
        if (!acceptsRoom && !openedIncluded) return
        bump()
    }

    /** Forgets the held slide facts until the next report. */
    fun resetSlideHold() {
        hold = SlideAskHold.NONE
        reportAsks = emptyList()
        inlineInput = emptySet()
    }

    /** The last slide facts the deck reported, folded over earlier reports. */
    private var hold: SlideAskHold = SlideAskHold.NONE

    /** The slides dwelt on long enough to count as seen. */
    internal val seen: Set<Int> get() = seenSlides

    var reportAsks by mutableStateOf<List<String>>(emptyList())
        private set

    /** Ask ids the live slide renders inline answer inputs for. Suppresses the sheet. */
    var inlineInput by mutableStateOf<Set<String>>(emptySet())
        private set

    /** The slides this runtime has dwelt on. */
    private var seenSlides: Set<Int> = emptySet()
    private var dwellSlide: Int? = null
    private var dwellJob: Job? = null

    /** A slide dwelt on for [slideSeenDwell] becomes seen. */
    private fun noteSlide(slide: Int) {
        // Reaching an already seen slide drops any dwell still running for another slide.
        if (slide in seenSlides) { cancelDwell(); return }
        // A repeated report of the dwelt slide keeps the running timer, so reports do not stretch
        // the dwell.
        if (dwellSlide == slide) return
        cancelDwell()
        dwellSlide = slide
        dwellJob = scope.launch {
            slideSeenDwell()
            // A later slide may have taken over dwellSlide; this keeps a stale timer from marking
            // its slide seen.
            if (dwellSlide != slide) return@launch
            dwellSlide = null
            seenSlides = seenSlides + slide
        }
    }

    private fun cancelDwell() {
        dwellSlide = null
        dwellJob?.cancel()
        dwellJob = null
    }

    /**
     * A counter that ticks whenever the rendered state changes (fact report, room event, answer).
     * It only ticks while the deck accepts the room ([acceptsRoom]).
     */
    var pushSeq: Int by mutableIntStateOf(0)
        private set

    /** Whether the last report said the deck accepts room state. */
    private var acceptsRoom = false

    // With acceptsRoom false the counter stays put, so the deck sees no ticks until it accepts
    // room state.
    private fun bump() { if (acceptsRoom) pushSeq++ }

    /** The room snapshot pushed to the deck. */
    fun snapshot(joined: Int?): String =
        deckRoomSnapshot("live", "viewer", frames, mine, joined = joined)

    /** The asks that can be answered now, in declared order. */
    fun answerable(): List<String> = AskOrder.answerable(reportAsks, specs.keys, frames)

    /** You have answered, in the current round. */
    fun answered(askId: String): Boolean = AskFrames.mineFor(frames[askId], mine) != null

    /** The ask the bar is pinned to: the first unanswered answerable ask, else the first answerable one. */
    fun barAskId(): String? {
        val live = answerable()
        // When every answerable ask is answered, the bar stays on the first one.
        return live.firstOrNull { !answered(it) } ?: live.firstOrNull()
    }

    fun openAskCount(): Int = answerable().size

    /** Answerable asks not yet answered in their current round. */
    fun owedAskCount(): Int = answerable().count { !answered(it) }

    // ---- auto-present --------------------------------------------------------------------------
    /** Rounds already decided this session, keyed id#round. */
    private val presented = HashSet<String>()
    var sheetAskId by mutableStateOf<String?>(null)
        private set
    var draft by mutableStateOf<AnswerDraft?>(null)
        private set
    val flow = AnswerFlow()

    /** The [arrival] during which the sheet was dismissed. */
    private var dismissedArrival: Int? = null

    /** Opens the next ask to present, unless a sheet is already open. */
    private fun autoPresent() {
        if (sheetAskId != null) return
        nextToPresent()?.let(::openSheet)
    }

    private fun nextToPresent(): String? {
        for (askId in answerable()) {
            val spec = specs[askId] ?: continue
            val frame = frames[askId] ?: continue
            // For example "q1#2": a new round of the same ask is a new key and can present again.
            val key = "$askId#${frame.round}"
            if (key in presented) continue
            // Asks that never auto-present here are recorded as decided, so later passes skip them
            // for this round.
            if (!presentsSheet(spec) || askId in inlineInput) { presented.add(key); continue }
            // An answer already given in this round settles it.
            if (AskFrames.mineFor(frame, mine) != null) { presented.add(key); continue }
            val declaredSlide = frame.slide
            // A frame without a declared slide never auto-presents.
            if (declaredSlide == null) { presented.add(key); continue }
            // A first round on the slide the room and the deck are both on presents on arrival;
            // any other round waits until its slide has been seen.
            val onContact = frame.round == 1 &&
                declaredSlide == roomSlide &&
                declaredSlide == reportSlide &&
                declaredHere(askId, declaredSlide)
            // The sheet was dismissed during this same arrival, so this round is muted.
            if (onContact && dismissedArrival == arrival) { presented.add(key); continue }
            if (!(onContact && !arrivalSeen) && declaredSlide !in seenSlides) continue
            return askId
        }
        return null
    }

    /** Whether the held slide facts declare the ask on this slide; true when they say nothing about it. */
    private fun declaredHere(askId: String, slide: Int): Boolean {
        val frozen = hold
        // Facts held for another slide, or not known, do not veto the ask.
        return if (frozen.known && frozen.slideIndex == slide) askId in frozen.asks else true
    }

    /** Manual open; ignores the inline rule. */
    fun openSheet(askId: String) {
        val spec = specs[askId] ?: return
        val frame = frames[askId]
        // A manual open also marks the round, so closing the sheet does not let auto-present
        // reopen it.
        frame?.let { presented.add("$askId#${it.round}") }
        val myAnswer = AskFrames.mineFor(frame, mine)
        draft = AnswerDraft(askId, spec, myAnswer?.value)
        sheetAskId = askId
        // Reset first; the stored and closed states are layered on a fresh flow.
        flow.reset()
        if (myAnswer != null) flow.stored()
        if (frame?.isOpen != true) flow.roomClosedTheAsk()
    }

    /**
     * Closes the sheet. A dismissal while an answerable ask sits on the room's slide mutes the
     * current arrival, and every answerable round counts as presented.
     */
    fun dismissSheet() {
        val now = roomSlide
        // Only asks declared on the room's slide mute the arrival; elsewhere the dismissal just
        // marks rounds.
        if (now != null && answerable().any { id ->
            val frame = frames[id] ?: return@any false
            frame.slide == now && declaredHere(id, now)
        }) dismissedArrival = arrival
        // Every answerable round counts as presented, not only the one on the sheet.
        for (askId in answerable()) {
            frames[askId]?.let { presented.add("$askId#${it.round}") }
        }
        closeSheet()
    }

    private fun closeSheet() { sheetAskId = null; draft = null }

    // ---- answers from the deck ----------------------------------------------------------------
    /**
     * An answer clicked inside the deck, as `{"askId": ..., "value": ...}`. A malformed message,
     * an unknown ask, a closed round or a value the spec does not accept sends nothing.
     */
    fun onDeckRespond(raw: String) {
        // Invalid JSON and JSON that is not an object both send nothing.
        val message = try { json.parseToJsonElement(raw) as? JsonObject } catch (_: Exception) { null } ?: return
        // The id must be a JSON string; a number or boolean primitive is rejected.
        val askId = (message["askId"] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return
        val spec = specs[askId] ?: return
        val frame = frames[askId] ?: return
        if (!frame.isOpen) return
        val extracted = askValueFrom(message["value"]) ?: return
        // A value the spec does not accept normalizes to null and is dropped.
        val value = AskValues.normalize(spec, extracted) ?: return
        send(askId, value)
    }

    // ---- send ---------------------------------------------------------------------------------
    fun submit() {
        val current = draft ?: return
        val value = current.value ?: return
        send(current.askId, value)
    }

    /**
     * Write the answer. A refusal is mapped by [flow]; when it names a wait, the send retries
     * after it, up to [RATE_RETRIES] times. A new send cancels the previous one.
     */
    private var sendJob: Job? = null

    private fun send(askId: String, value: AskValue) {
        // A send already in flight is cancelled, so only the latest answer is written.
        sendJob?.cancel()
        sendJob = scope.launch {
            flow.began()
            var retries = 0
            while (true) {
                // Re-read on every attempt, so a token that changes during a wait is picked up.
                val bearer = token()
                // Without a token no request is made; the flow shows it as Forbidden.
                if (bearer.isNullOrEmpty()) { flow.refused(AsksApi.Refusal.Forbidden); return@launch }
                when (val result = api.respond(presentationId, bearer, askId, value, clientId, slide(), lang())) {
                    is AsksApi.RespondResult.Stored -> {
                        // The stored value wins over the one sent, when the server returns it.
                        remember(askId, AskMine(result.round, result.value ?: value))
                        flow.stored()
                        return@launch
                    }
                    is AsksApi.RespondResult.Refused -> {
                        // A refusal that names no wait ends the send.
                        val wait = flow.refused(result.reason) ?: return@launch
                        // With RATE_RETRIES = 4 the server is called at most five times: four
                        // refusals retry, the fifth stops.
                        if (++retries > RATE_RETRIES) return@launch
                        // The wait is in seconds; a wait of 3 sleeps 3000 ms.
                        delay(wait * 1000L)
                    }
                }
            }
        }
    }

    /** The success merge: fold + persist + settle. */
    private fun remember(askId: String, answer: AskMine) {
        // Replaces any earlier answer for the ask, including one from a previous round.
        mine = mine + (askId to answer)
        store.remember(presentationId, askId, answer)
        autoPresent()
        bump()
    }

    // ---- heal ---------------------------------------------------------------------------------
    private var healJob: Job? = null

    /** Reads the server's record of the viewer's own answers and folds it into [mine]. */
    fun heal() {
        // Without declared asks or an id there is nothing to heal.
        if (specs.isEmpty() || presentationId.isEmpty()) return
        healJob?.cancel()
        healJob = scope.launch {
            // A missing token skips the request entirely.
            val result = token()?.takeIf { it.isNotEmpty() }?.let { api.state(presentationId, it, clientId) } ?: return@launch
            val server = result.mine
            if (server.isEmpty()) return@launch
            // The server's entries override local ones for the same ask.
            mine = mine + server
            // Persisted so the next adoption starts from the server's record.
            store.rememberAll(presentationId, server)
            autoPresent()
            bump()
        }
    }

    // ---- lifecycle ----------------------------------------------------------------------------
    fun teardown() {
        // Stops pending work only; frames, answers and presented rounds stay as they are.
        healJob?.cancel(); healJob = null
        sendJob?.cancel(); sendJob = null
        cancelDwell()
    }

    // ---- labels -------------------------------------------------------------------------------
    /** Question copy for [lang], falling back to [defaultLang]; empty for an unknown ask. */
    fun questionText(askId: String, lang: String?, defaultLang: String?): String =
        specs[askId]?.let { it.questionText(lang, defaultLang) }.orEmpty()
    /** Option label resolved the same way, the key itself as the final fallback. */
    fun optionLabel(askId: String, key: String, lang: String?, defaultLang: String?): String =
        specs[askId]?.let { it.optionLabel(key, lang, defaultLang) } ?: key
}
