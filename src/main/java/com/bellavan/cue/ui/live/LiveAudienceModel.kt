package com.bellavan.cue.ui.live

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bellavan.cue.R
import com.bellavan.cue.core.AppConfig
import com.bellavan.cue.core.ArtifactRemint
import com.bellavan.cue.core.ArtifactRemintMode
import com.bellavan.cue.core.AskClientStore
import com.bellavan.cue.core.AsksApi
import com.bellavan.cue.core.AudienceTokenRequest
import com.bellavan.cue.core.CueApi
import com.bellavan.cue.core.CueApiException
import com.bellavan.cue.core.CueLinks
import com.bellavan.cue.core.Deck
import com.bellavan.cue.core.RoomCaptionLangs
import com.bellavan.cue.core.RoomClient
import com.bellavan.cue.core.RoomCredential
import com.bellavan.cue.core.RoomEvent
import com.bellavan.cue.core.RoomTokenResponse
import com.bellavan.cue.core.RoomTuple
import com.bellavan.cue.core.UiText
import com.bellavan.cue.core.UserFacingError
import com.bellavan.cue.core.ViewerBundle
import com.bellavan.cue.core.ViewerContext
import com.bellavan.cue.core.ViewerCredentials
import com.bellavan.cue.ui.viewer.DeckDrive
import com.bellavan.cue.ui.viewer.DeckLangDrive
import com.bellavan.cue.ui.viewer.DeckReportPayload
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * The viewer's view of a room.
 */
class LiveAudienceModel(
  private val api: CueApi,
  private val config: AppConfig,
  val roomClient: RoomClient,
  val deckId: String,
  val roomId: String,
  shareKey: String?,
  private val scope: CoroutineScope,
  asksApi: AsksApi,
  askClients: AskClientStore,
) {
  sealed interface Phase {
    data object Joining : Phase

    data object Live : Phase

    data class Failed(val message: UiText) : Phase
  }

  val credentials = ViewerCredentials(shareKey = shareKey)

  var phase: Phase by mutableStateOf<Phase>(Phase.Joining)
    private set

  var viewer: ViewerContext? by mutableStateOf<ViewerContext?>(null)
    private set

  var artifactUrl: HttpUrl? by mutableStateOf<HttpUrl?>(null)
    private set

  val remint = ArtifactRemint(api = api)

  /** The viewer's question panel. */
  val ask = AskQuestionModel()

  /** The room's open asks and this device's answer clients. */
  val asks =
    AsksModel(
      api = asksApi,
      store = askClients,
      presentationId = roomId,
      scope = scope,
      token = { roomClient.credential.value?.token },
      slide = { liveTuple.slideIndex },
      lang = { captionLang.orEmpty() },
    )

  // --- Follows live ---
  // The driver-set position. While following, the deck is driven to it.
  var liveTuple: RoomTuple by mutableStateOf(RoomTuple())
    private set

  /**
   * While true, the deck follows [liveTuple]; a local move clears it and the
   * deck stays where the viewer put it until [backToLive].
   */
  var following by mutableStateOf(true)
    private set

  // --- Room state ---
  var presence by mutableStateOf(0)
    private set

  var blackout by mutableStateOf(false)
    private set

  var ended by mutableStateOf(false)
    private set

  // Commands to the deck; each carries a fresh sequence so a repeat still fires.
  var drive: DeckDrive? by mutableStateOf<DeckDrive?>(null)
    private set

  var langDrive: DeckLangDrive? by mutableStateOf<DeckLangDrive?>(null)
    private set

  /**
   * The room's language.
   * A viewer's own pick ([pickedLang]) wins over it.
   */
  var roomLang: String? by mutableStateOf<String?>(null)
    private set

  /** This viewer's own reading-language choice. */
  var pickedLang: String? by mutableStateOf<String?>(null)
    private set

  /** The language the deck reports it is actually showing. */
  var reportedLang: String? by mutableStateOf<String?>(null)
    private set

  /**
   * The caption languages enabled for this room.
   */
  var roomCaptionLangs: RoomCaptionLangs? by mutableStateOf<RoomCaptionLangs?>(null)
    private set

  /**
   * Sends the reading language to the room.
   */
  private val readingReporter =
    ReadingReporter(
      scope = scope,
      token = { roomClient.credential.value?.token },
      // Captions off (no language) goes out as an empty language: a silent reader.
      send = { lang -> roomClient.reading(lang.orEmpty()) },
    )

  /**
   * The read-along window.
   */
  var captions by mutableStateOf(CaptionWindowState.EMPTY)
    private set

  // Whether the room is transcribed; set from the token grant or declared.
  var transcribed by mutableStateOf(false)
    private set

  // The recording disclosure: shown once per session, dismissible.
  var showsDisclosure by mutableStateOf(false)
    private set

  // Whether to show the made-with attribution.
  var showMadeWith by mutableStateOf(false)
    private set

  // True once anything is buffered for the read-along (see applyCaption).
  var captionsSeen by mutableStateOf(false)
    private set

  // Set once the deck has been saved.
  var saved by mutableStateOf(false)
    private set

  // The deck's reported language, else the viewer's pick, else the room's.
  val captionLang: String?
    get() = reportedLang ?: pickedLang ?: roomLang

  /**
   * Every language this viewer may read a transcript in.
   */
  val captionLanguages: List<String>
    get() = RoomCaptionLangs.viewerLanguages(roomCaptionLangs)

  // The viewer's reading choice — Auto / Off / Lang(tag).
  var captionChoice by mutableStateOf<CaptionChoice>(CaptionChoice.Auto)
    private set

  // The concrete language the reader has resolved to.
  val readingLang: String?
    get() = LiveCaptionLanguage.resolve(captionChoice, captionLang, captionLanguages)

  // Whether reading is switched off.
  val captionsOff: Boolean
    get() = captionChoice is CaptionChoice.Off

  fun declareShowMadeWith(value: Boolean) {
    showMadeWith = value
  }

  fun declareTranscribed(value: Boolean) {
    transcribed = value
  }

  fun dismissDisclosure() {
    showsDisclosure = false
  }

  fun markSaved() {
    saved = true
  }

  // The artifact cannot be loaded; fail the room.
  fun artifactIrrecoverable() {
    phase = Phase.Failed(UiText.Res(R.string.live_failed_load_deck))
  }

  fun pickCaption(choice: CaptionChoice) {
    captionChoice = choice
    syncReading()
  }

  // Tell the server what this viewer is reading.
  private fun syncReading(joined: Boolean = false) {
    val lang = readingLang
    // A joined report goes through onJoined, which apply uses for state snapshots.
    if (joined) readingReporter.onJoined(lang)
    else readingReporter.update(lang)
  }

  /**
   * Adopt a room event.
   */
  fun apply(event: RoomEvent) {
    when (event) {
      is RoomEvent.Authority -> Unit
      is RoomEvent.Open -> {
        // On a (re)open, asked questions are reconciled before the asks model is healed.
        reconcileAsks()
        asks.heal()
      }
      is RoomEvent.State -> {
        asks.apply(event)
        presence = event.state.count
        blackout = event.state.blackout
        ended = event.state.ended
        adoptRoomLang(event.state.lang)
        adoptLiveTuple(event.state.tuple)
        // A state snapshot replaces the caption languages wholesale.
        roomCaptionLangs = RoomCaptionLangs.parse(event.state.captionLangs)
      }
      is RoomEvent.CaptionLangs -> roomCaptionLangs = event.langs
      is RoomEvent.Goto -> {
        asks.apply(event)
        adoptLiveTuple(event.tuple)
      }
      is RoomEvent.Presence -> presence = event.count
      is RoomEvent.Blackout -> blackout = event.on
      is RoomEvent.Ended -> ended = event.ended
      is RoomEvent.Lang -> adoptRoomLang(event.lang)
      is RoomEvent.CaptionRevised ->
        captions =
          CaptionWindow.reduce(captions, CaptionWindowEvent.Revise(event.ts, event.lang, event.text))
      is RoomEvent.Caption -> applyCaption(event.ts, event.lang, event.text, event.texts, event.final, event.slide)
      is RoomEvent.QuestionStatusChanged -> ask.applyStatus(event.id, event.status)
      is RoomEvent.Ask -> asks.apply(event)
      is RoomEvent.AskRemoved -> asks.apply(event)
      // Nothing to adopt.
      is RoomEvent.Question -> Unit
      is RoomEvent.Timer -> Unit
      is RoomEvent.Collect -> Unit
      is RoomEvent.JoinQr -> Unit
      is RoomEvent.Media -> Unit
      is RoomEvent.Ping -> Unit
      is RoomEvent.Evicted -> Unit
    }
    // A state snapshot counts as a (re)join for the reading reporter.
    syncReading(joined = event is RoomEvent.State)
  }

  /** Adopt the live position; drive the deck to it while following. */
  private fun adoptLiveTuple(tuple: RoomTuple) {
    liveTuple = tuple
    if (following) assertLive()
  }

  /** The live tuple drives the deck position. */
  private fun assertLive(force: Boolean = false) {
    // Without force, a tuple equal to the one last asserted is skipped. backToLive forces it
    // because the viewer may have moved the deck while assertedTuple still equals liveTuple.
    if (!force && assertedTuple == liveTuple) return
    assertedTuple = liveTuple
    // The sequence is bumped on every drive, so re-driving to the same slide and step still makes
    // a new DeckDrive that the deck acts on.
    drive = DeckDrive(
      slideIndex = liveTuple.slideIndex,
      stepIndex = liveTuple.stepIndex,
      seq = ++driveSeq,
    )
  }

  /**
   * assertedTuple is left as it is, which is why backToLive has to force the next drive.
   */
  fun userNavigated() {
    // The deck already moved itself; this viewer has left the live following.
    following = false
  }

  /** Catch back up to live. */
  fun backToLive() {
    following = true
    assertLive(force = true)
  }

  /** Adopt the room language — but never fight the viewer's own pick. */
  private fun adoptRoomLang(lang: String?) {
    // A null or empty language is ignored, and the previous roomLang is kept.
    if (lang.isNullOrEmpty()) return
    roomLang = lang
    // The display language is the viewer's own pick; a live write never moves it under them.
    if (pickedLang != null) return
    pushLang(lang)
  }

  // Drive the deck to [lang] unless it is already headed there.
  private fun pushLang(lang: String) {
    // A drive is skipped only when the pending drive already carries this language.
    if (langDrive?.lang == lang) return
    langDrive = DeckLangDrive(lang, ++langSeq)
  }

  /** This viewer's own display choice — never moves another viewer. */
  fun pickLanguage(lang: String) {
    pickedLang = lang
    // A specific caption language falls back to Auto.
    if (captionChoice is CaptionChoice.Lang) captionChoice = CaptionChoice.Auto
    syncReading()
  }

  /** The deck proved which language it is showing. */
  fun report(payload: DeckReportPayload) {
    // An empty or missing report leaves reportedLang as it was. Once set, it is never cleared back
    // to null.
    payload.lang?.takeIf { it.isNotEmpty() }?.let { reportedLang = it }
    syncReading()
    asks.report(payload)
  }

  /**
   * Merge one caption segment into the window.
   * Empty text clears it.
   */
  private fun applyCaption(
    ts: Double,
    lang: String?,
    text: String,
    texts: Map<String, String>?,
    isFinal: Boolean,
    slide: Int?,
  ) {
    // Restart the idle clear: captions that stop arriving clear the overlay.
    captionIdleJob?.cancel()
    captionIdleJob = null
    // An empty segment clears the window and returns before the idle job is relaunched, so no idle
    // timer runs after a clear.
    if (text.isEmpty()) {
      captions = CaptionWindow.reduce(captions, CaptionWindowEvent.Clear(ts))
      return
    }
    captions =
      CaptionWindow.reduce(
        captions,
        CaptionWindowEvent.Segment(CaptionSegment.of(ts, lang, text, texts, slide), isFinal),
      )
    // captionsSeen is set once the window holds something and is never reset.
    if (!captions.isEmpty) captionsSeen = true
    // The first caption from a transcribed room shows the disclosure, once.
    if (transcribed && !disclosureShown) {
      disclosureShown = true
      showsDisclosure = true
    }
    captionIdleJob = scope.launch {
      // After 12 seconds with no new caption, the window is cleared.
      delay(12_000L)
      captions = CaptionWindow.reduce(captions, CaptionWindowEvent.Clear())
    }
  }

  // Once-per-session disclosure gate.
  private var disclosureShown = false

  // --- Reconcile ---
  // Retained so teardown cancels it.
  private var reconcileJob: Job? = null

  fun reconcileAsks() {
    if (ask.askedIds.isEmpty()) return
    // Only the latest reconcile runs. It is skipped entirely when nothing has been asked.
    reconcileJob?.cancel()
    reconcileJob =
      scope.launch {
        ask.reconcileWith(api, roomId, roomClient.credential.value?.token)
      }
  }

  /** Enter the room. */
  suspend fun start() {
    // start runs only from Joining. Once the phase is Failed or Live, including after
    // stageForPreview, further calls do nothing.
    if (phase != Phase.Joining) return
    // An empty roomId fails before any network call.
    if (roomId.isEmpty()) {
      phase = Phase.Failed(UiText.Res(R.string.live_failed_incomplete_link))
      return
    }
    val credential =
      try {
        mintCredential(joining = true)
      } catch (e: CueApiException) {
        phase =
          Phase.Failed(
            if (e.status == 410) {
              UiText.Res(R.string.live_failed_ended)
            } else {
              // A normal failed join keeps its real message — not a generic "couldn't join".
              UserFacingError.serverText(e.serverMessage?.takeIf { e.status >= 400 }, UiText.Res(R.string.live_failed_join))
            },
          )
        return
      } catch (e: Exception) {
        phase = Phase.Failed(UiText.Res(R.string.live_failed_join))
        return
      }

    // loadArtifact sets its own Failed phase, so this only returns.
    if (!loadArtifact()) return
    // The room origin is refreshed only after the deck has loaded, and a null origin fails the
    // join.
    config.refreshRoomOrigin(api)
    val origin = config.roomOrigin
    if (origin == null) {
      phase = Phase.Failed(UiText.Res(R.string.live_failed_room_server))
      return
    }

    phase = Phase.Live
    // The event collector is launched before connect is called. The lambda passed to connect
    // renews the credential with joining = false.
    listen()
    roomClient.connect(origin, roomId, credential) { mintCredential(joining = false) }
  }

  // Flags the caption on screen: the in-flight partial, else the last final.
  fun flagLatestCaption() {
    // The in-flight partial takes precedence over the last final. With no line or no token,
    // nothing is sent.
    val line = captions.partial ?: captions.finals.lastOrNull()?.segment ?: return
    val token = roomClient.credential.value?.token ?: return
    // Prefer the reading language when the line carries text in it; else the line's own language.
    val reading = readingLang
    // If neither the reading language is present in the line's texts nor the line has its own
    // language, the flag is dropped.
    val lang = when {
      reading != null && line.texts?.containsKey(reading) == true -> reading
      line.lang != null -> line.lang
      else -> return
    }
    val body = buildJsonObject {
      put("token", token)
      put("room", roomId)
      // ts is truncated to whole units, so 12.7 is sent as 12.
      put("ts", line.ts.toLong())
      put("lang", lang)
      put("text", CaptionWindow.text(line, readingLang))
      put("source", line.text)
      put("slide", line.slide)
    }
    scope.launch {
      try {
        api.postText("/api/decks/$deckId/caption-flags", body.toString(), CueApi.Timeouts.Command)
      } catch (e: CancellationException) {
        throw e
      } catch (_: Exception) {
        // Best-effort.
      }
    }
  }

  /**
   * Mint (or renew) a room credential.
   */
  private suspend fun mintCredential(joining: Boolean = false): RoomCredential {
    val text =
      api.postText(
        "/api/rooms/token",
        api.json.encodeToString(
          AudienceTokenRequest.serializer(),
          AudienceTokenRequest.of(deckId, roomId, credentials.shareKey, joining),
        ),
        CueApi.Timeouts.Command,
      )
    val response =
      withContext(Dispatchers.IO) {
        // A decode failure is raised as a CueApiException with status 200. In start that status is
        // below 400, so the server message is dropped and the generic join text is shown.
        try { api.json.decodeFromString(RoomTokenResponse.serializer(), text) } catch (e: Exception) { throw CueApiException(200, null, detail = "Could not read the server response. ${e.message}") }
      }
    val identity = response.participantId
    // An empty token or a missing participant id is rejected the same way, also as status 200.
    if (response.token.isEmpty() || identity.isNullOrEmpty())
      throw CueApiException(200, null, detail = "The server returned an invalid room identity.")
    // A missing show_made_with leaves [showMadeWith] as it is.
    if (response.transcribed == true) transcribed = true
    response.showMadeWith?.let { showMadeWith = it }
    return RoomCredential.from(
      token = response.token,
      clientId = identity,
      expSeconds = response.exp,
      nowMs = System.currentTimeMillis().toDouble(),
    )
  }

  private suspend fun loadArtifact(): Boolean {
    val bundle: ViewerBundle
    try {
      val text = api.getText("/api/decks/$deckId/viewer${credentials.query}", CueApi.Timeouts.Patient)
      bundle = withContext(Dispatchers.IO) {
        try { api.json.decodeFromString(ViewerBundle.serializer(), text) } catch (e: Exception) { throw CueApiException(200, null, detail = "Could not read the server response. ${e.message}") }
      }
    } catch (e: Exception) {
      // Any failure in the fetch or the decode fails the room. A server message is used only when
      // the exception is a CueApiException.
      phase = Phase.Failed(UserFacingError.serverText((e as? CueApiException)?.serverMessage, UiText.Res(R.string.live_failed_load_deck)))
      return false
    }
    // A URL that does not parse fails the load before the kind is checked.
    val url = bundle.url.toHttpUrlOrNull()
    if (url == null) {
      phase = Phase.Failed(UiText.Res(R.string.live_failed_load_deck))
      return false
    }
    // Refuse a document.
    if (refuses(bundle.kind)) {
      phase = Phase.Failed(UiText.Res(R.string.live_failed_document))
      return false
    }
    val deck = Deck.stub(deckId)
    val viewer = ViewerContext.fromBundle(
      bundle,
      deck,
      appOrigin = config.appOrigin,
      arrivedOn = credentials.shareKey?.let { CueLinks.view(config.appOrigin, deckId, "link", it) },
      credentials = credentials,
    )
    // The viewer, slide hold, URL, remint seed and ask specs are all set only after every check
    // has passed.
    this.viewer = viewer
    asks.resetSlideHold()
    artifactUrl = url
    remint.seed(deckId, url, ArtifactRemintMode.Viewer(credentials))
    asks.adoptSpecs(bundle.asks)
    return true
  }

  /** Stage the viewer without credentials for previews. */
  internal fun stageForPreview(
    viewer: ViewerContext,
    artifactUrl: HttpUrl,
  ) {
    this.viewer = viewer
    this.artifactUrl = artifactUrl
    asks.adoptSpecs(viewer.asks)
    // A preview goes straight to Live and never connects, so start becomes a no-op.
    phase = Phase.Live
  }

  // --- Event collection ---
  private var eventJob: Job? = null

  private fun listen() {
    // The previous collector is cancelled so that calling listen again does not apply each event
    // twice.
    eventJob?.cancel()
    eventJob =
      scope.launch {
        roomClient.events.collect { event -> apply(event) }
      }
  }

  fun wake() {
    roomClient.wake()
  }

  fun teardown() {
    // Every job is cancelled and nulled before the room client disconnects.
    readingReporter.stop()
    asks.teardown()
    eventJob?.cancel()
    eventJob = null
    reconcileJob?.cancel()
    reconcileJob = null
    captionIdleJob?.cancel()
    captionIdleJob = null
    roomClient.disconnect()
  }

  // Clears the captions once they stop arriving.
  private var captionIdleJob: Job? = null

  private var driveSeq = 0
  private var langSeq = 0
  private var assertedTuple: RoomTuple? = null

  companion object {
    /**
     * Whether the client refuses this artifact kind.
     * Only a document is refused.
     */
    fun refuses(kind: String?): Boolean = kind?.lowercase() == "document"
  }
}
