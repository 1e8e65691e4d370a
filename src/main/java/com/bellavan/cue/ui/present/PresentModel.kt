/*
 * Holds the presenter console's observable state and the actions that change it. start() runs once
 * and takes either the owner path or the grantee path to get the deck detail, the slide names and
 * the artifact URL; the artifact URL is seeded into remint. A published or shared deck then goes
 * through openRoom, which records the room, gets a credential, subscribes the collectors and
 * connects; a draft rehearsal stops at Ready with no room. Room events come back through handle(),
 * which sets authority, position and the room-wide flags. Commands change local state first and
 * then send through roomClient in scope coroutines. Captions, questions, asks, screens and the AV
 * companion all read the same roomId and credential, and teardown stops them while leaving the
 * room open.
 */
package com.bellavan.cue.ui.present

import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bellavan.cue.R
import com.bellavan.cue.core.ActivePresentationStore
import com.bellavan.cue.core.AppConfig
import com.bellavan.cue.core.ArtifactRefresh
import com.bellavan.cue.core.ArtifactRemint
import com.bellavan.cue.core.ArtifactRemintMode
import com.bellavan.cue.core.AsksApi
import com.bellavan.cue.core.ClaimOutcome
import com.bellavan.cue.core.CueApi
import com.bellavan.cue.core.CueApiException
import com.bellavan.cue.core.CueLinks
import com.bellavan.cue.core.Deck
import com.bellavan.cue.core.DeckDetail
import com.bellavan.cue.core.DeckDetailCache
import com.bellavan.cue.core.HeldGrants
import com.bellavan.cue.core.LatencyTimeline
import com.bellavan.cue.core.LatencyTimelines
import com.bellavan.cue.core.PrefsStore
import com.bellavan.cue.core.RoomCaptionLangs
import com.bellavan.cue.core.RoomClient
import com.bellavan.cue.core.RoomCredential
import com.bellavan.cue.core.RoomEvent
import com.bellavan.cue.core.RoomState
import com.bellavan.cue.core.RoomTokenRequest
import com.bellavan.cue.core.RoomTokenResponse
import com.bellavan.cue.core.RoomTuple
import com.bellavan.cue.core.TalkQuestion
import com.bellavan.cue.core.TimerState
import com.bellavan.cue.core.UiText
import com.bellavan.cue.core.offline.OfflineStore
import com.bellavan.cue.core.questions
import com.bellavan.cue.core.setQuestionStatus
import com.bellavan.cue.ui.viewer.DeckReportPayload
import com.bellavan.cue.ui.viewer.SlideNav
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient

/**
 * The present console's state and actions: the deck source (published, draft rehearsal or a
 * grantee's shared source), the room it opens through [RoomClient] (credential mint, claim,
 * commands, presenter beat) and the parts hung off it: languages, captions, questions, asks and
 * the AV companion. The pieces live in the `PresentModel*` files and the `Listen*Collector`s.
 */
class PresentModel(
    val api: CueApi,
    private val appConfig: AppConfig,
    val roomClient: RoomClient,
    val deck: Deck,
    private val scope: CoroutineScope,
    private val appContext: Context,
    private val persistentStore: ActivePresentationStore,
    private val prefs: PrefsStore,
    private val consoleRoomOverride: String?,
    asksApi: AsksApi,
    private val latencyTimelines: LatencyTimelines,
    initialDetail: DeckDetailCache.Entry?,
    val captionClient: OkHttpClient,
    val heldGrants: HeldGrants?,
    private val offlineStore: OfflineStore?,
    val grantee: Boolean,
) {
    /** Where the console stands: the start steps, a start that cannot go on, or presenting. */
    sealed interface Phase {
        /**
         * step is a string resource id, shown as the label of the current start step.
         */
        data class Preparing(val step: Int) : Phase
        data object NeedsPublish : Phase
        data class Failed(val message: UiText) : Phase
        data object Ready : Phase
        data object Ended : Phase
    }

    val appOrigin: HttpUrl get() = appConfig.appOrigin

    var phase: Phase by mutableStateOf(Phase.Preparing(R.string.present_step_loading_deck))
        private set
    var detail: DeckDetail? by mutableStateOf(initialDetail?.detail)
        private set
    /**
     * startOwner reads this only while detail is non-null, so the zero default is never used as
     * the fetch time of a detail fetched on the spot.
     */
    private val detailFetchedAtMs: Long = initialDetail?.fetchedAtMs ?: 0L
    var slideList: PresenterSlideList by mutableStateOf(PresenterSlideList.NONE)
        private set
    var artifactUrl: HttpUrl? by mutableStateOf(null)
        private set
    /** Bumped by [reloadPreviews] so the panes load the URL again. */
    var previewGeneration by mutableIntStateOf(0)
        private set
    var previewRecovering by mutableStateOf(false)
    var isRehearsal by mutableStateOf(false)
        private set
    var roomId: String by mutableStateOf("")
        private set

    // Position.
    var slideIndex by mutableIntStateOf(0)
        private set
    var stepIndex by mutableIntStateOf(0)
        private set
    private var reportedCount by mutableIntStateOf(0)
    /**
     * Takes the largest of three counts: the pane's reported count, the detail's slide count and
     * the number of slide names. For example, a pane report of 12, a detail count of 10 and no
     * names give 12.
     */
    val slideCount: Int get() = maxOf(reportedCount, detail?.slideCount ?: 0, slideList.navTitles.size)
    /**
     * hidden is sized to slideCount, so nextIndex and atEnd skip slides the slide list marks as
     * hidden.
     */
    val hidden: List<Boolean> get() = slideList.hiddenFor(slideCount)
    val nextIndex: Int get() = NextPreview.nextSlideIndex(slideIndex, slideCount, hidden)
    val atEnd: Boolean get() = NextPreview.isAtEnd(slideIndex, slideCount, hidden)
    /**
     * Set by goTo. After that, a full room state stops overwriting the local position while this
     * device holds authority, and a successful claim sends the position again.
     */
    private var hasLocalCommand = false

    // Room.
    var clientId: String = ""
    /**
     * Participant ids that belong to this device. Goto events from these ids are ignored, and
     * authority counts as held only when the authority id is one of them.
     */
    val ownParticipants: MutableSet<String> = linkedSetOf()
    var connected by mutableStateOf(false)
    var reclaiming by mutableStateOf(false)
    var firstJoinSettled by mutableStateOf(false)
        private set
    var authorityId: String? by mutableStateOf(null)
        private set
    var ended by mutableStateOf(false)
        private set
    var blackout by mutableStateOf(false)
        private set
    var collect by mutableStateOf(false)
        private set
    var joinQrShown by mutableStateOf(false)
        private set
    var presence by mutableIntStateOf(0)
        private set
    var timer by mutableStateOf(TimerState())
        private set
    var commandError: UiText? by mutableStateOf(null)
    /**
     * Stays false until the first full room state arrives; until then seedRoomLang does nothing.
     */
    private var sawRoomState = false
    private var roomLangSeeded = false
    private val heldLast = PresentLogic.HeldLastTracker()
    private var collectors: List<Job> = emptyList()
    /**
     * Set on the first start() call, so any later call returns at once, even while the first call
     * is still running.
     */
    private var started = false

    /**
     * True only when the room has not ended, an authority id is known and that id is one of this
     * device's participants.
     */
    val holdsAuthority: Boolean get() = !ended && authorityId != null && authorityId in ownParticipants
    val anotherDeviceHolds: Boolean get() = PresentLogic.anotherDeviceHolds(authorityId, ownParticipants, ended)
    val roomStatus: RoomClient.Status get() = roomClient.status.value

    // Languages.
    val deckLanguages: List<String>
        get() = detail?.manifest?.languages?.takeIf { it.isNotEmpty() } ?: deck.languages.orEmpty()
    private val deckDefault: String? get() = PresenterLanguages.deckDefault(deckLanguages, detail?.manifest?.defaultLang)
    var roomLang: String? by mutableStateOf(null)
        private set
    var panePick: String? by mutableStateOf(null)
        private set
    /** The language the presenter's own panes show: the pick, else resolved automatically. */
    val previewLang: String?
        get() = PresenterPaneLang.resolve(panePick, roomLang, prefs.value.effectiveReading, deckLanguages, deckDefault)
    /**
     * Chosen by SpokenLanguage.spokenDefault from the saved preference, the cached manifest's
     * default language and the device locale, in that argument order.
     */
    var spokenLang: String by mutableStateOf(
        SpokenLanguage.spokenDefault(prefs.value.spokenLang, initialDetail?.detail?.manifest?.defaultLang, Locale.getDefault().language),
    )
        private set
    val spokenOptions: List<String> get() = SpokenLanguage.options(supported = null, current = spokenLang)

    // Captions.
    val captions = CaptionEngine(appContext)
    private var mayCaption by mutableStateOf(false)
    /**
     * Captions need three things: admission from CaptionAdmission, a live room rather than a
     * rehearsal, and a room id.
     */
    val captionsAllowed: Boolean get() = mayCaption && !isRehearsal && roomId.isNotEmpty()
    val captionsOn: Boolean get() = captions.isRunning || captions.isStarting
    var captionError: UiText? by mutableStateOf(null)
        private set
    var talkCaptions: TalkCaptionSet? by mutableStateOf(null)
        private set
    var captionLangsSaving by mutableStateOf(false)
        private set
    var captionLangsError: UiText? by mutableStateOf(null)
        private set
    val offeredCaptionLangs: List<String> get() = TranslateInto.offered(talkCaptions, spokenLang)
    var detection by mutableStateOf(CaptionLanguageDetection())
        private set

    // Questions and asks.
    val questions = QuestionsModel()
    /**
     * The lambdas read the current values on each call, so asks follows the room id, credential
     * and authority as they change after construction.
     */
    val asks = PresentAsksModel(
        api = asksApi,
        presentationId = { roomId },
        scope = scope,
        token = { roomClient.credential.value?.token },
        isRehearsal = { isRehearsal },
        canDriveRoom = { holdsAuthority },
    )

    // Screens.
    val screens = PresentScreensModel(ScreensApi(api), ScreenBookingsApi(api), scope, deck.id, { roomId }, { roomLang })

    // AV companion.
    var avState: AvLogic.CueAvState? by mutableStateOf(null)
        private set
    /**
     * Random for each model instance. It goes into the companion URL, and avBusyElsewhere compares
     * the room's broadcaster against it.
     */
    val avClientId: String = "av-" + java.util.UUID.randomUUID().toString().take(8)
    var broadcaster: String? by mutableStateOf(null)
        private set
    /** Drives the companion page in the console's AV tile. */
    val av = AvCompanionController()
    var avOpen by mutableStateOf(false)
        private set
    var avMessage: UiText? by mutableStateOf(null)
        private set
    /**
     * What the presenter asked for, which can differ from what the companion page reports in
     * avState; micShown and camShown combine the two.
     */
    private var wantMic by mutableStateOf(true)
    private var wantCam by mutableStateOf(true)
    private var avReplayed = false
    val avUrl: HttpUrl? get() = if (isRehearsal) null else AvLogic.companionUrl(appOrigin, deck.id, roomId, avClientId)
    val micShown: Boolean get() = AvLogic.kindDisplayed(avState?.micOn, wantMic)
    val camShown: Boolean get() = AvLogic.kindDisplayed(avState?.camOn, wantCam)

    /**
     * Taken from the held grants for this deck when they exist; teardown releases that hold.
     * Without held grants a fresh ArtifactRemint is made.
     */
    val remint: ArtifactRemint = heldGrants?.acquire(deck.id) ?: ArtifactRemint(api)

    init {
        // When the room refuses a command, PresentLogic decides from the status, the server
        // message, whether another device holds authority and whether the client is rebuilding. A
        // reconnect is requested only when it says yes.
        roomClient.onCommandRefused = { e ->
            if (PresentLogic.reconnectsOnRefusal(e.status, e.serverMessage, anotherDeviceHolds, roomClient.isRebuilding)) {
                roomClient.reconnect()
            }
        }
        captions.onSegment = { segment -> postCaption(segment) }
        captions.onError = { captionError = it }
        captions.onFailure = { e -> captionError = captionErrorMessage(e) }
        // Audio chunks are uploaded only while a room credential exists; without one, a chunk is
        // dropped.
        captions.onAudioChunk = { wav, ts ->
            val token = roomClient.credential.value?.token
            if (token != null) scope.launch { uploadCaptionAudio(token, wav, ts) }
        }
    }

    // MARK: - Start

    /** Resolves the source, then opens the room (or the local rehearsal). Runs once. */
    suspend fun start() {
        if (started) return
        started = true
        try {
            if (grantee) startGrantee() else startOwner()
        } catch (e: CancellationException) {
            throw e
        } catch (e: CueApiException) {
            Log.w("cuePresent", "start failed status=${e.status}", e)
            phase = Phase.Failed(startError(e))
        } catch (e: Exception) {
            Log.w("cuePresent", "start failed", e)
            phase = Phase.Failed(UiText.Res(R.string.present_start_failed))
        }
    }

    private suspend fun startOwner() {
        phase = Phase.Preparing(R.string.present_step_loading_deck)
        // A reused cached detail keeps its own fetch time, and a detail fetched now is stamped
        // with the current time; heldGrants.resolve receives this time.
        val fetchedAt = if (detail != null) detailFetchedAtMs else System.currentTimeMillis()
        val d = detail ?: fetchOwnerDetail()
        detail = d
        asks.adoptSpecs(d.manifest?.asks.orEmpty())
        slideList = PresenterSlideList.fromDraft(d.manifest)
        // The mode comes from the detail's kind (or the deck's kind when the detail has none),
        // whether the detail is published and whether it has a published version.
        when (PresentSource.mode(d.kind ?: deck.kind, d.isPublished, d.hasPublishedVersion)) {
            PresentSource.Mode.NeedsPublish -> phase = Phase.NeedsPublish
            // A rehearsal opens no room and claims nothing, so the Claimed latency mark is set as
            // soon as the preview is ready.
            PresentSource.Mode.DraftRehearsal -> {
                isRehearsal = true
                phase = Phase.Preparing(R.string.present_preparing_rehearsal)
                // A missing preview URL is raised as a 404. For an owner, startError maps that
                // status to present_start_failed.
                val url = fetchPreviewUrl() ?: throw CueApiException(404, null)
                remint.seed(deck.id, url, ArtifactRemintMode.DraftPreview)
                artifactUrl = url
                phase = Phase.Ready
                latencyTimelines.mark(LatencyTimeline.Kind.Present, deck.id, LatencyTimeline.Mark.Claimed)
            }
            PresentSource.Mode.Published -> {
                // When the held grants resolve a URL, remint is not seeded again; otherwise the
                // deck's latest artifact URL is seeded.
                val resolved = heldGrants?.resolve(deck.id, d, fetchedAt)
                val url = resolved?.url ?: d.latestArtifactUrl ?: throw CueApiException(404, null)
                if (resolved == null) remint.seed(deck.id, url)
                artifactUrl = url
                // Names from the viewer bundle replace the draft manifest's names when the bundle
                // loads.
                try {
                    slideList = PresenterSlideList.fromBundle(loadViewerBundle())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // The draft manifest's names stay in place.
                }
                phase = Phase.Preparing(R.string.present_step_creating_room)
                // A preset room id from the console override means no new presentation is created.
                // created is non-null exactly when preset is null.
                val preset = PresentLogic.presetRoomIdOrNull(consoleRoomOverride)
                val created = if (preset == null) startPresentation() else null
                openRoom(preset ?: created!!.presentationId, created?.credential)
            }
        }
    }

    private suspend fun startGrantee() {
        phase = Phase.Preparing(R.string.present_step_creating_room)
        // The grantee start gives back the room id and the shared source together. A credential
        // comes with it only when the call created the presentation.
        val started = GranteePresentStart(api).start(deck.id, PresentLogic.presetRoomIdOrNull(consoleRoomOverride))
        detail = started.source.toDetail(deck)
        asks.adoptSpecs(started.source.asks)
        slideList = started.source.slideList()
        // An artifact URL that does not parse is raised as a 404 and mapped by
        // GranteePresentErrors.
        val url = started.source.artifactUrl.toHttpUrlOrNull() ?: throw CueApiException(404, null)
        remint.seed(deck.id, url)
        artifactUrl = url
        openRoom(started.roomId, started.created?.credential)
    }

    private suspend fun openRoom(room: String, minted: RoomTokenResponse?) {
        // roomId is set first because mintRoomCredential, the asks and screens lambdas, and
        // captionsAllowed all read it.
        roomId = room
        persistentStore.record(deck.id, room)
        phase = Phase.Preparing(R.string.present_step_connecting)
        // A credential that came with the new presentation is used; otherwise a presenter
        // credential is minted for the room.
        val credential = minted?.let { credentialFrom(it) } ?: mintRoomCredential()
        // The collectors start UNDISPATCHED before connect, so the stream's first events are
        // already collected.
        listen()
        // The room origin falls back to the app origin. The lambda lets the client mint a new
        // credential when it needs one.
        roomClient.connect(appConfig.roomOrigin ?: appConfig.appOrigin, room, credential) { mintRoomCredential() }
        roomClient.startBeating()
        phase = Phase.Ready
        asks.heal()
        // Admission is checked in the background, so captionsAllowed stays false until the check
        // returns.
        scope.launch { mayCaption = CaptionAdmission.ownMayCaption(api) }
    }

    /** Copies the room client's flows into the model; subscribed before the stream opens. */
    private fun listen() {
        // Jobs from an earlier listen are cancelled first, so events are never handled twice.
        collectors.forEach { it.cancel() }
        collectors = listOf(
            scope.launch(start = CoroutineStart.UNDISPATCHED) { roomClient.events.collect(ListenEventCollector(this@PresentModel)) },
            scope.launch(start = CoroutineStart.UNDISPATCHED) { roomClient.credential.collect(ListenCredentialCollector(this@PresentModel)) },
            scope.launch(start = CoroutineStart.UNDISPATCHED) { roomClient.status.collect(ListenStatusCollector(this@PresentModel)) },
            scope.launch(start = CoroutineStart.UNDISPATCHED) { roomClient.commandError.collect(ListenErrorCollector(this@PresentModel)) },
        )
    }

    private suspend fun mintRoomCredential(): RoomCredential {
        // Asks for a presenter token for this deck and the current roomId, with the command
        // timeout.
        val body = api.json.encodeToString(RoomTokenRequest.serializer(), RoomTokenRequest(deck.id, roomId, "presenter"))
        val text = api.postText("/api/rooms/token", body, CueApi.Timeouts.Command)
        return credentialFrom(api.decodeRoomTokenResponse(text))
    }

    private fun credentialFrom(r: RoomTokenResponse): RoomCredential =
        RoomCredential.from(r.token, r.participantId.orEmpty(), r.exp, System.currentTimeMillis().toDouble())

    private fun startError(e: CueApiException): UiText = UiText.Res(
        if (grantee) GranteePresentErrors.messageRes(e)
        else when (e.status) {
            // Auth refusals and rate limiting get their own messages; every other status gets the
            // generic failure.
            401, 403 -> R.string.present_start_forbidden
            429 -> R.string.present_too_many_attempts
            else -> R.string.present_start_failed
        },
    )

    /** The room stream failed for good: the console stops waiting on the first join. */
    fun becomeReady() {
        // Clearing reclaiming here as well means the console does not stay in a claiming state
        // after the stream has given up.
        firstJoinSettled = true
        reclaiming = false
    }

    // MARK: - Room events

    suspend fun handle(event: RoomEvent) {
        when (event) {
            RoomEvent.Open -> onOpen()
            is RoomEvent.State -> applyState(event.state)
            is RoomEvent.Goto -> if (event.participant == null || event.participant !in ownParticipants) {
                if (!holdsAuthority) moveLocal(event.tuple)
            }
            is RoomEvent.Authority -> {
                authorityId = event.authorityId
                event.ended?.let { ended = it }
                // heldLast records whether this device held authority last; onOpen later turns
                // that into the claim intent.
                heldLast.note(holdsAuthority, anotherDeviceHolds)
            }
            is RoomEvent.Presence -> presence = event.count
            is RoomEvent.Blackout -> blackout = event.on
            is RoomEvent.Collect -> collect = event.show
            is RoomEvent.JoinQr -> joinQrShown = event.show
            is RoomEvent.Lang -> roomLang = event.lang
            is RoomEvent.Timer -> timer = event.timer
            is RoomEvent.Ended -> if (event.ended) onEnded()
            is RoomEvent.CaptionLangs -> adoptCaptionLangs(event.langs)
            is RoomEvent.Media -> broadcaster = event.broadcaster
            is RoomEvent.Question -> questions.receive(
                TalkQuestion(event.id, event.ts.toString(), event.slide, event.text, event.lang, event.name),
            )
            is RoomEvent.QuestionStatusChanged -> questions.applyStatus(event.id, event.status)
            is RoomEvent.Ask, is RoomEvent.AskRemoved -> asks.apply(event)
            else -> Unit
        }
    }

    private suspend fun onOpen() {
        // PresentLogic decides whether to claim from whether the first join has settled, whether
        // the room has ended and whether another device holds authority.
        if (!PresentLogic.claimsOnOpen(firstJoinSettled, ended, anotherDeviceHolds)) return
        val intent = heldLast.intent(!firstJoinSettled)
        reclaiming = true
        try {
            when (val outcome = roomClient.claim(intent)) {
                ClaimOutcome.Claimed -> {
                    authorityId = roomClient.credential.value?.clientId
                    latencyTimelines.mark(LatencyTimeline.Kind.Present, deck.id, LatencyTimeline.Mark.Claimed)
                    // A position moved while the stream was down goes out again.
                    if (hasLocalCommand) roomClient.queueGoto(slideIndex, stepIndex)
                }
                is ClaimOutcome.Held -> authorityId = outcome.holderId
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: CueApiException) {
            commandError = UiText.Res(R.string.present_claim_failed)
        } catch (e: Exception) {
            commandError = UiText.Res(R.string.present_claim_failed)
        } finally {
            reclaiming = false
            firstJoinSettled = true
            heldLast.note(holdsAuthority, anotherDeviceHolds)
        }
    }

    /**
     * A full snapshot that overwrites every room-wide flag. A tuple is pushed again only when
     * PresentLogic says the room has missed this device's local move.
     */
    private fun applyState(state: RoomState) {
        sawRoomState = true
        authorityId = state.authorityId
        ended = state.ended
        blackout = state.blackout
        collect = state.collect
        joinQrShown = state.joinQr
        presence = state.count
        timer = state.timer
        roomLang = state.lang
        broadcaster = state.broadcaster
        // Caption languages that do not parse are skipped and leave the current set in place.
        RoomCaptionLangs.parse(state.captionLangs)?.let { adoptCaptionLangs(it) }
        asks.apply(RoomEvent.State(state))
        // The decision uses authority, the reclaim state, whether a local command exists, both
        // positions, the state's sequence number and sender, this client's id and the last
        // sequence number sent.
        val repush = PresentLogic.shouldRepushLocalTuple(
            holdsAuthority, reclaiming, hasLocalCommand, slideIndex, stepIndex,
            state.tuple.slideIndex, state.tuple.stepIndex, state.seq, state.seqParticipant, clientId,
            roomClient.lastSentSeq,
        )
        if (repush) roomClient.queueGoto(slideIndex, stepIndex)
        else if (!hasLocalCommand || !holdsAuthority) moveLocal(state.tuple)
        heldLast.note(holdsAuthority, anotherDeviceHolds)
        if (state.ended) onEnded()
        seedRoomLang()
    }

    private fun seedRoomLang() {
        val seed = RoomLangSeed.seed(
            sawRoomState, roomLang, holdsAuthority, roomLangSeeded,
            prefs.value.spokenLang, prefs.value.effectiveReading, deckLanguages,
        ) ?: return
        // The flag is set before the change, so the room language is seeded at most once per
        // model.
        roomLangSeeded = true
        changeRoomLang(seed)
    }

    private fun moveLocal(tuple: RoomTuple) {
        slideIndex = tuple.slideIndex
        stepIndex = tuple.stepIndex
    }

    private fun onEnded() {
        // Repeated end signals (state, event, local end) run the stop steps only once.
        if (ended && phase == Phase.Ended) return
        ended = true
        phase = Phase.Ended
        captions.stop()
        roomClient.stopBeating()
        // The stored active presentation is cleared only when it still names this room.
        persistentStore.clearIfRoom(roomId)
    }

    // MARK: - Commands

    private fun command(action: suspend () -> Unit) {
        // perform receives the action from inside a new scope coroutine, so the caller never waits
        // on the room.
        scope.launch { perform(action) }
    }

    /** Moves to [index] (any step 0) and tells the room. */
    fun goTo(index: Int, step: Int = 0) {
        // Negative indexes are refused. The upper bound is checked only once slideCount is known;
        // with a count of 0, any non-negative index passes.
        if (index < 0 || (slideCount > 0 && index >= slideCount)) return
        slideIndex = index
        stepIndex = step
        hasLocalCommand = true
        // In a rehearsal, or before a room id exists, the move stays local.
        if (!isRehearsal && roomId.isNotEmpty()) roomClient.queueGoto(index, step)
    }

    fun next() {
        // nextVisible returns null past the last visible slide, and then nothing moves.
        SlideNav.nextVisible(slideIndex, slideCount, hidden)?.let { goTo(it) }
    }

    fun previous() {
        SlideNav.prevVisible(slideIndex, slideCount, hidden)?.let { goTo(it) }
    }

    fun setBlackoutOn(on: Boolean) {
        // The flag is set locally first, so the console shows it before the room confirms.
        blackout = on
        command { roomClient.blackout(on) }
    }

    fun setCollectShown(show: Boolean) {
        collect = show
        command { roomClient.collect(show) }
    }

    fun setJoinQrOn(show: Boolean) {
        joinQrShown = show
        command { roomClient.joinQr(show) }
    }

    fun resetTimer() {
        // The local timer is replaced only when the room sends back a timer.
        command { roomClient.timer("reset")?.let { timer = it } }
    }

    fun retryConnection() {
        roomClient.reconnect()
    }

    /** The audience's join link. */
    val joinUrl: HttpUrl?
        get() = roomId.takeIf { it.isNotEmpty() }?.let { CueLinks.live(appOrigin, deck.id, it) }

    /** Ends the presentation for everyone, then revokes its record. */
    fun endPresentation(onDone: () -> Unit) {
        scope.launch {
            // A rehearsal, or a console without a room, has nothing to end or revoke, so only
            // onDone runs.
            if (isRehearsal || roomId.isEmpty()) {
                onDone()
                return@launch
            }
            perform { roomClient.end() }
            try {
                // A failed revoke is only logged; the local end and onDone still run.
                revokePresentation(roomId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w("cuePresent", "revoke failed", e)
            }
            onEnded()
            onDone()
        }
    }

    /** A report from the presenter's own slide pane. */
    fun onReport(payload: DeckReportPayload) {
        // Only reports that carry slide fields and a positive count change reportedCount; the asks
        // model sees every report.
        if (payload.carriesSlideFields && payload.count > 0) reportedCount = payload.count
        asks.report(payload)
    }

    fun takeSuggestion() {
        asks.takeSuggestion()?.let { goTo(it.slideIndex, it.stepIndex) }
    }

    // MARK: - Previews

    internal fun applyRefresh(refresh: ArtifactRefresh) {
        // Only a swapped artifact reloads the panes; other refresh results leave the URL as it is.
        if (refresh is ArtifactRefresh.Swapped) reloadPreviews(refresh.url)
    }

    fun reloadPreviews(url: HttpUrl) {
        artifactUrl = url
        // The generation is bumped even when the URL has not changed, so panes reload.
        previewGeneration += 1
    }

    // MARK: - Languages

    fun changeRoomLang(code: String?) {
        // A null code falls back to the deck default. If there is none either, nothing changes and
        // nothing is sent.
        val lang = code ?: deckDefault ?: return
        roomLang = lang
        command { roomClient.setLang(lang) }
    }

    fun changePaneLang(code: String?) {
        panePick = code
    }

    fun changeSpokenLang(code: String) {
        // Picking the current language is a no-op, so detection and captions are not reset.
        if (code == spokenLang) return
        spokenLang = code
        detection = CaptionLanguageDetection()
        scope.launch { prefs.setSpokenLang(code) }
        // A caption set already saved in the room is saved again with the targets TranslateInto
        // picks for the new spoken language.
        if (talkCaptions?.saved == true) saveCaptionLangs(TranslateInto.forSpokenChange(talkCaptions))
        // Running captions are stopped and started again so the engine listens in the new
        // language.
        if (captionsOn) {
            captions.stop()
            startCaptions()
        }
    }

    private fun adoptCaptionLangs(langs: RoomCaptionLangs?) {
        if (langs == null) return
        // The room gives no cap, so the cap from the previous set is kept.
        talkCaptions = TalkCaptionSet(spoken = langs.spoken, langs = langs.langs, saved = true, cap = talkCaptions?.cap)
        captions.setOffered(offeredCaptionLangs)
    }

    fun toggleTranslateLang(code: String) {
        // toggled returns null when the toggle changes nothing, and then nothing is saved.
        val next = TranslateInto.toggled(talkCaptions, spokenLang, code) ?: return
        saveCaptionLangs(next)
    }

    fun resetTranslateLangs() {
        saveCaptionLangs(emptyList())
    }

    fun clearCaptionLangsError() {
        captionLangsError = null
    }

    private fun saveCaptionLangs(langs: List<String>) {
        // Without a room there is nowhere to save, and the saving flag is not set.
        if (roomId.isEmpty()) return
        captionLangsSaving = true
        captionLangsError = null
        scope.launch {
            try {
                roomClient.captionLangs(spokenLang, langs)
                // The local set changes only after the room accepts it, and the engine is offered
                // the new targets.
                talkCaptions = TalkCaptionSet(spoken = spokenLang, langs = langs, saved = true, cap = talkCaptions?.cap)
                captions.setOffered(offeredCaptionLangs)
            } catch (e: CancellationException) {
                throw e
            } catch (e: CueApiException) {
                // An API error is mapped from its status and the known cap; any other exception
                // uses -1 and no cap.
                captionLangsError = TranslateInto.errorMessage(e.status, talkCaptions?.cap)
            } catch (e: Exception) {
                captionLangsError = TranslateInto.errorMessage(-1, null)
            } finally {
                captionLangsSaving = false
            }
        }
    }

    // MARK: - Captions

    fun toggleCaptions() {
        if (captionsOn) captions.stop() else startCaptions()
    }

    fun startCaptions() {
        if (!captionsAllowed) return
        captionError = null
        scope.launch {
            // The engine gets the spoken language, the offered translation targets and the deck's
            // languages.
            captions.start(api, deck.id, roomId, spokenLang, offeredCaptionLangs, deckLanguages)
        }
    }

    private fun postCaption(segment: AzureCaptionSegment) {
        // Language detection is updated from every final segment, even a blank one, before the
        // blank-text check returns.
        if (segment.final) detection = detection.final(segment.detected, spokenLang)
        val text = segment.text
        if (text.isBlank()) return
        // The slide is read before the launch, so the caption is tied to the slide shown when the
        // segment arrived.
        val slide = slideIndex
        scope.launch {
            try {
                roomClient.caption(text, segment.texts, segment.lang, slide, System.currentTimeMillis())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w("cuePresent", "caption post failed", e)
            }
        }
    }

    fun dismissDetection() {
        detection = detection.dismiss()
    }

    // MARK: - Questions

    suspend fun loadQuestions() {
        if (roomId.isEmpty()) return
        try {
            // Fetched questions are merged into the model rather than replacing what live events
            // have already added.
            questions.merge(api.questions(roomId))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            questions.loadDidFail()
        }
    }

    fun markQuestion(id: String, status: String) {
        // The row is busy from before the launch until the finally block, on success and on
        // failure.
        questions.setBusy(id, true)
        scope.launch {
            try {
                val updated = api.setQuestionStatus(roomId, id, status)
                // An empty status from the server falls back to the status that was asked for.
                questions.applyStatus(id, updated.status.ifEmpty { status })
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                questions.actionDidFail(UiText.Res(R.string.present_question_update_failed))
            } finally {
                questions.setBusy(id, false)
            }
        }
    }

    // MARK: - AV companion

    fun onAvState(state: AvLogic.CueAvState) {
        avState = state
        // The kinds the presenter wants go to a page that reports otherwise.
        AvLogic.replayKinds(state, wantMic, wantCam, avReplayed).forEach {
            // Kinds the presenter wants but the page reports differently are pushed to the page.
            // Once avReplayed is set, this happens once per opening.
            av.setKind(it, if (it == AvLogic.KIND_AUDIO) wantMic else wantCam)
        }
        avReplayed = true
    }

    /** Opens the AV tile with the kinds whose permission was granted (deny-first). */
    fun openAv(micGranted: Boolean, camGranted: Boolean) {
        // The decision starts from wanting both kinds and drops any kind whose permission was
        // denied.
        val decision = AvLogic.openDecision(wantMic = true, wantCam = true, micGranted = micGranted, camGranted = camGranted)
        wantMic = decision.micOn
        wantCam = decision.camOn
        avMessage = decision.message
        // Cleared so the first state from the newly opened page is replayed against the wishes.
        avReplayed = false
        avOpen = decision.open
    }

    /** A tap on the microphone or camera toggle; [granted] is the kind's permission. */
    fun tapAvKind(kind: String, granted: Boolean) {
        val audio = kind == AvLogic.KIND_AUDIO
        // The direction comes from what is shown: a kind shown on is being turned off.
        val turningOn = !(if (audio) micShown else camShown)
        if (turningOn && !granted) {
            avMessage = AvLogic.kindDeniedMessage(kind)
            return
        }
        avMessage = null
        val otherOn = if (audio) camShown else micShown
        if (audio) wantMic = turningOn else wantCam = turningOn
        // The effect is picked from whether the page is broadcasting, the direction of this tap
        // and whether the other kind is shown on.
        when (AvLogic.kindTapEffect(avState?.broadcasting == true, turningOn, otherOn)) {
            AvLogic.KindTapEffect.StartBroadcast -> {
                av.setKind(kind, true)
                av.start()
            }
            AvLogic.KindTapEffect.StopBroadcast -> av.stop()
            AvLogic.KindTapEffect.Bridge -> av.setKind(kind, turningOn)
        }
    }

    val avBusyElsewhere: Boolean get() = AvLogic.busyElsewhere(broadcaster, avClientId)

    // MARK: - Teardown

    /** The console left: stop the room connection, the captions and the asks; the room stays open. */
    fun teardown() {
        // Collectors are cancelled before disconnect so no late event changes the model. The held
        // grant is released last.
        collectors.forEach { it.cancel() }
        collectors = emptyList()
        captions.stop()
        av.stop()
        asks.teardown()
        roomClient.stopBeating()
        roomClient.disconnect()
        heldGrants?.release(deck.id)
    }
}
