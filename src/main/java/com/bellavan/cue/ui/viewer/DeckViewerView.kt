/*
 * Loads a deck for viewing and draws it with reader or live chrome. A link arrival fetches a
 * viewer bundle with its credentials. A library deck uses its detail to choose a native render, a
 * draft preview or a hand-off to the browser, and falls back to a stored offline copy when loading
 * fails. Once a URL is known, NativeDeckSurface wraps the web view with a bridge controller, a
 * view beacon, lifecycle hooks and navigation chrome. Stale or refused grants are re-minted; the
 * slide and language in effect before a URL swap are held in restore state and replayed when the
 * new document first reports.
 */
package com.bellavan.cue.ui.viewer

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.bellavan.cue.R
import com.bellavan.cue.core.ArtifactRefresh
import com.bellavan.cue.core.ArtifactRemint
import com.bellavan.cue.core.ArtifactRemintMode
import com.bellavan.cue.core.CueApi
import com.bellavan.cue.core.CueLinks
import com.bellavan.cue.core.Deck
import com.bellavan.cue.core.DeckDetailCache
import com.bellavan.cue.core.DeckMediaSource
import com.bellavan.cue.core.LanguageNames
import com.bellavan.cue.core.MediaNetState
import com.bellavan.cue.core.NetworkDeckMediaSource
import com.bellavan.cue.core.StoredDeckMediaSource
import com.bellavan.cue.core.UiText
import com.bellavan.cue.core.UserFacingError
import com.bellavan.cue.core.ViewBeacon
import com.bellavan.cue.core.ViewerArrival
import com.bellavan.cue.core.ViewerContext
import com.bellavan.cue.core.offline.OfflineStoreLogic
import com.bellavan.cue.ui.DeckIconButton
import com.bellavan.cue.ui.LocalAppGraph
import com.bellavan.cue.ui.clickableNoRipple
import com.bellavan.cue.ui.theme.CueColors
import com.bellavan.cue.ui.theme.Spacing
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Jump the deck to the start of slide [index]; a jump counts as chrome activity. */
internal fun jumpTo(controller: DeckBridgeController, chromeActivity: MutableIntState, index: Int) {
    // Step 0 lands on the first step of the target slide.
    controller.goto(index, 0)
    chromeActivity.intValue += 1
}

/**
 * Re-mint the artifact when its grant has gone stale. A swapped URL goes to [onUrlChanged]; the
 * position and a language other than [seedLang] are kept in [restoreTarget] / [restoreLang] and
 * replayed once the new document reports.
 */
internal suspend fun refreshIfStale(
    remint: ArtifactRemint,
    recovering: MutableState<Boolean>,
    onUrlChanged: (HttpUrl) -> Unit,
    controller: DeckBridgeController,
    seedLang: String,
    report: MutableState<DeckReportPayload?>,
    restoreTarget: MutableState<DeckReportPayload?>,
    restoreLang: MutableState<String?>,
) {
    // The recovering flag stops overlapping refreshes: a call made while one is still in flight
    // returns at once, as does a call while the grant is not stale.
    if (recovering.value || !remint.isStale()) return
    // The flag is cleared in finally, so a refresh that throws or is cancelled cannot leave it
    // true and block every later refresh.
    recovering.value = true
    try {
        // The last report is read before refresh suspends, so the saved position is where the
        // reader was when the re-mint began.
        val at = report.value
        when (val outcome = remint.refresh()) {
            is ArtifactRefresh.Swapped -> {
                // With no report yet, the target is null, so nothing is replayed.
                restoreTarget.value = at
                // Only a non-empty language that differs from seedLang is kept, since the new
                // document starts in seedLang anyway. With seedLang "en", a report in "fr" replays
                // fr, while "en" leaves restoreLang null.
                restoreLang.value = at?.lang?.takeIf { it.isNotEmpty() && it != seedLang }
                // Both restore values are set before the URL is handed over, so they are in place
                // when the new document reports.
                onUrlChanged(outcome.url)
            }
            // The grant was extended in place: the loaded document stays valid.
            ArtifactRefresh.Extended -> Unit
            // Nothing to replay; a load error on the stale URL re-mints again.
            ArtifactRefresh.Failed -> if (controller.loadedUrl == null) restoreTarget.value = null
        }
    } finally {
        recovering.value = false
    }
}

/** Tap zones and horizontal swipes over the deck; the deck itself never receives touches. */
@Composable
internal fun GestureOverlay(landscape: Boolean, onNav: (Int) -> Unit, onToggleTitle: () -> Unit) {
    // The pointer handlers are keyed on landscape or Unit and do not restart on every
    // recomposition, so they reach the latest callbacks through these holders.
    val nav = rememberUpdatedState(onNav)
    val toggle = rememberUpdatedState(onToggleTitle)
    // 48 dp in pixels for the current density, for example 144 px at density 3.
    val threshold = with(LocalDensity.current) { 48.dp.toPx() }
    Box(
        Modifier
            .fillMaxSize()
            .pointerInput(landscape) {
                // The tap's x is divided by the overlay width to give a fraction from 0 to 1,
                // which zoneAction maps to an action. When navDelta returns null for that action,
                // the tap toggles the title instead of navigating.
                detectTapGestures { at ->
                    val action = DeckViewerLogic.zoneAction((at.x / size.width).toDouble(), landscape)
                    DeckViewerLogic.navDelta(action)?.let { nav.value(it) } ?: toggle.value()
                }
            }
            .pointerInput(Unit) {
                // Travel is reset at each drag start, so every swipe is measured on its own.
                var travel = 0f
                // At drag end SlideSwipe turns the total travel into a step; a zero step is
                // dropped, so nav runs only for a nonzero one.
                detectHorizontalDragGestures(
                    onDragStart = { travel = 0f },
                    onDragEnd = { SlideSwipe.navDelta(travel, threshold).takeIf { it != 0 }?.let { nav.value(it) } },
                ) { change, dx ->
                    change.consume()
                    // Each change is consumed, so other pointer handlers do not act on the same
                    // drag.
                    travel += dx
                }
            },
    )
}

/**
 * The deck viewer: the library's own decks (`deck/{id}/view`, detail + held grant) and decks
 * reached by a link or a scan (`viewer/{id}?a=`, the viewer bundle with the link's credentials).
 */
@Composable
fun DeckViewerScreen(
    deck: Deck,
    onClose: () -> Unit,
    initialDetail: DeckDetailCache.Entry? = null,
    arrival: ViewerArrival? = null,
    licensed: Boolean = false,
) {
    val graph = LocalAppGraph.current
    val context = LocalContext.current
    val origin = graph.appConfig.appOrigin
    val scope = rememberCoroutineScope()
    // A non-null arrival means a link or a scan. It decides which credentials are used, who owns
    // the re-mint and whether the offline copy may be tried.
    val arrivedByLink = arrival != null
    // All load state is keyed on deck.id, so opening another deck starts again at Loading with
    // nothing resolved.
    var phase by remember(deck.id) { mutableStateOf<ViewerPhase>(ViewerPhase.Loading) }
    var viewer by remember(deck.id) { mutableStateOf<ViewerContext?>(null) }
    var artifactUrl by remember(deck.id) { mutableStateOf<HttpUrl?>(null) }
    var media by remember(deck.id) { mutableStateOf<DeckMediaSource?>(null) }
    var failure by remember(deck.id) { mutableStateOf<UiText?>(null) }
    // A link arrival re-mints under its own credentials; the library's decks share the held loop.
    val remint = remember(deck.id) { if (arrivedByLink) ArtifactRemint(graph.api) else graph.heldGrants.acquire(deck.id) }
    // One holder carries the value from markDeckOpened to the dispose callback, which runs outside
    // the effect's coroutine.
    val openToken = remember(deck.id) { AtomicLong(0) }
    DisposableEffect(deck.id) {
        onDispose {
            // Only a link arrival created its own ArtifactRemint, so only that case closes it
            // here.
            if (arrivedByLink) remint.close()
            releaseGrantOnDispose(arrivedByLink, graph, deck)
            markDeckClosedOnDispose(graph, deck, openToken)
        }
    }

    // Keyed on arrival as well, so a new link for the same deck loads again.
    LaunchedEffect(deck.id, arrival) {
        // The open is marked before any network call, so it is marked even when loading then
        // fails.
        openToken.set(markDeckOpened(graph.offlineStore, deck))
        try {
            if (arrival != null) {
                // The link's credentials are sent as the query string of the viewer request.
                val raw = graph.api.getText("/api/decks/${deck.id}/viewer${arrival.credentials.query}", CueApi.Timeouts.Patient)
                // Decoding runs on the IO dispatcher rather than on the main thread that runs this
                // effect.
                val bundle = withContext(Dispatchers.IO) { decodeViewerBundle(graph.api, raw) }
                // A bundle without a parseable URL throws into the catch below. For a link arrival
                // no stored copy is tried there, so this ends in a web gate or an error message.
                val url = bundle.url.toHttpUrlOrNull() ?: throw IllegalStateException("no artifact")
                // Seeding in viewer mode with the link credentials lets later refreshes re-mint
                // under those same credentials.
                remint.seed(deck.id, url, ArtifactRemintMode.Viewer(arrival.credentials))
                viewer = ViewerContext.fromBundle(bundle, deck, origin, arrival.url, arrival.credentials)
                artifactUrl = url
                // A link arrival always renders natively and never as a draft; the return skips
                // the owner path below.
                phase = ViewerPhase.Native(isDraft = false)
                return@LaunchedEffect
            }
            // A detail entry passed in is used as it is; otherwise the detail is fetched and
            // stamped with the current time, which resolve receives as the fetch time.
            val entry = initialDetail ?: DeckDetailCache.Entry(fetchDeckDetail(graph, deck), System.currentTimeMillis())
            val detail = entry.detail
            verifyDeckFetched(graph, deck, detail)
            val languages = detail.manifest?.languages.orEmpty()
            viewer = ViewerContext.owner(deck, detail, detail.titleText() ?: deck.title, languages, detail.slideCount, origin)
            // surface chooses between native, draft preview and browser fallback from the deck's
            // kind and publish state.
            when (DeckViewerLogic.surface(detail.kind, detail.isPublished, detail.hasPublishedVersion, true)) {
                DeckViewerLogic.Surface.Native -> {
                    // When resolve returns null, artifactUrl stays null, so the screen remains on
                    // the loading column even though the phase is Native.
                    artifactUrl = graph.heldGrants.resolve(deck.id, detail, entry.fetchedAtMs)?.url
                    phase = ViewerPhase.Native(isDraft = false)
                }
                DeckViewerLogic.Surface.DraftPreview -> {
                    // PreparingDraft is set before the preview request, so the loading column
                    // shows the draft label while it runs.
                    phase = ViewerPhase.PreparingDraft
                    val raw = graph.api.getText("/api/decks/${deck.id}/preview", CueApi.Timeouts.Patient)
                    val url = withContext(Dispatchers.IO) { decodePreviewResponse(graph.api, raw) }.previewUrl?.toHttpUrlOrNull()
                    // The remint is seeded only when the preview returns a URL; a missing URL
                    // leaves the spinner showing, as in the native case.
                    if (url != null) remint.seed(deck.id, url, ArtifactRemintMode.DraftPreview)
                    artifactUrl = url
                    phase = ViewerPhase.Native(isDraft = true)
                }
                DeckViewerLogic.Surface.Fallback -> {
                    // The deck opens in the browser at its view link for the deck's access and
                    // share token, and the viewer then closes.
                    phase = ViewerPhase.Fallback
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(CueLinks.view(origin, deck.id, detail.access, detail.shareToken).toString())))
                    onClose()
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown, so leaving the composition or a key change stops the
            // effect instead of being shown as a load failure.
            throw e
        } catch (e: Exception) {
            // A kept deck opens from disk when the network is gone.
            val stored = if (arrivedByLink) null else graph.offlineStore.storedEntry(deck.id)
            // A stored entry counts only if OfflineStoreLogic can build a URL for it; otherwise
            // the failure goes on to the web gate check.
            val storedUrl = stored?.let { OfflineStoreLogic.entryUrl(it.deckId, it.versionId)?.toHttpUrlOrNull() }
            // A null result means the failure should not be sent to the web.
            val gate = DeckViewerLogic.webGateUrl(e, origin, deck.id)
            // A usable stored copy wins over the web gate, and the gate wins over showing an
            // error.
            when {
                stored != null && storedUrl != null -> {
                    verifyDeckUnfetched(graph, deck)
                    // Media for a stored deck come from the stored entry rather than from the
                    // network source NativeDeckSurface would otherwise build.
                    media = StoredDeckMediaSource(stored)
                    // Offline there is no detail, so the title and languages come from the Deck
                    // itself and the slide count is left unknown.
                    viewer = ViewerContext.owner(deck, null, deck.title, deck.languages.orEmpty(), null, origin)
                    artifactUrl = storedUrl
                    phase = ViewerPhase.Native(isDraft = false)
                }
                gate != null -> {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(gate.toString())))
                    onClose()
                }
                else -> failure = UserFacingError.message(e, UiText.Res(R.string.live_failed_load_deck))
            }
        }
    }

    val v = viewer
    val url = artifactUrl
    val current = phase
    // The locals take a snapshot of the state so that the smart casts hold; the surface appears
    // only once phase, viewer and URL are all ready.
    if (current is ViewerPhase.Native && v != null && url != null) {
        NativeDeckSurface(
            deck = deck,
            viewer = v,
            artifactUrl = url,
            preview = current.isDraft,
            appOrigin = origin,
            remint = remint,
            onArtifactMinted = { artifactUrl = it },
            onExit = onClose,
            onTransportDead = { failure = UiText.Res(R.string.live_failed_load_deck) },
            hooks = DeckSurfaceHooks(
                onPickLanguage = { picked -> scope.launch { persistReadingLang(graph, picked) } },
                saved = v.saved,
            ),
            mediaSource = media,
        )
    } else {
        // One column serves the loading, draft-preparing and error states.
        Column(
            Modifier.fillMaxSize().background(CueColors.house).padding(Spacing.xl),
            verticalArrangement = Arrangement.spacedBy(Spacing.md, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            val message = failure
            // An error replaces the spinner and offers a close action.
            if (message != null) {
                Text(message.resolve(), color = CueColors.dim, fontSize = 15.sp)
                Text(stringResource(R.string.common_close), color = CueColors.prompt, modifier = Modifier.clickableNoRipple(onClose))
            } else {
                CircularProgressIndicator(color = CueColors.prompt)
                // Only PreparingDraft has its own label; Loading, and a Native phase still missing
                // its URL, both read as loading.
                val label = if (current == ViewerPhase.PreparingDraft) R.string.viewer_preparing_draft else R.string.viewer_loading_deck
                Text(stringResource(label), color = CueColors.dim, fontSize = 14.sp)
            }
        }
    }
}

/**
 * The artifact with its bridge and chrome: the live audience frame when [hooks] carries a live
 * stage, else the reader frame (top bar, slide pill with scrub, slide sheet, language menu).
 */
@Composable
internal fun NativeDeckSurface(
    deck: Deck,
    viewer: ViewerContext,
    artifactUrl: HttpUrl,
    preview: Boolean,
    appOrigin: HttpUrl,
    remint: ArtifactRemint,
    onArtifactMinted: (HttpUrl) -> Unit,
    onExit: () -> Unit,
    onTransportDead: () -> Unit,
    hooks: DeckSurfaceHooks = DeckSurfaceHooks(),
    mediaSource: DeckMediaSource? = null,
) {
    val graph = LocalAppGraph.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val ownController = remember(deck.id) { DeckBridgeController() }
    // A controller supplied through hooks replaces the one made here, so the caller and this
    // surface drive the same bridge.
    val controller = hooks.controller ?: ownController
    val report = remember(deck.id) { mutableStateOf<DeckReportPayload?>(null) }
    // Report, restore and recovering state are keyed on deck.id, so a new deck starts with no
    // position to restore.
    val restoreTarget = remember(deck.id) { mutableStateOf<DeckReportPayload?>(null) }
    val restoreLang = remember(deck.id) { mutableStateOf<String?>(null) }
    val recovering = remember(deck.id) { mutableStateOf(false) }
    // The sheet, activity and menu flags are not keyed, so they carry over when deck.id changes
    // within the same composition.
    val sheetOpen = remember { mutableStateOf(false) }
    val chromeActivity = remember { mutableIntStateOf(0) }
    var languageMenuOpen by remember { mutableStateOf(false) }
    var titleShown by remember { mutableStateOf(false) }
    val accountLang = graph.prefs.value.effectiveReading
    // The first argument is null, so any reported language is ignored. seedLang is the language a
    // freshly loaded document starts in, chosen from the viewer default, the deck's languages and
    // the account's reading language.
    val seedLang = DeckViewerLogic.activeLang(null, viewer.defaultLang, viewer.languages, accountLang)
    // A media source that is passed in is used as it is; otherwise a network source is remembered
    // per deck and credentials.
    val media = mediaSource ?: remember(deck.id, viewer.credentials) {
        NetworkDeckMediaSource(graph.api, deck.id, viewer.credentials, pins = true, net = { MediaNetState.read(context) })
    }
    // The owner tier never tracks; a link viewer's session reports open, progress and close.
    val beacon = remember(deck.id) { mutableStateOf<ViewBeacon?>(if (preview) null else ViewBeacon(deck.id, viewer.tier, viewer.credentials, appOrigin, graph.httpClient)) }
    // The dispose result comes from CloseBeaconOnDispose and runs when deck.id changes or the
    // surface leaves the composition.
    DisposableEffect(deck.id) { CloseBeaconOnDispose(beacon) }

    // The observer below is registered once per owner and remint, so it reaches the latest
    // onArtifactMinted through this holder.
    val minted = rememberUpdatedState(onArtifactMinted)
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner, remint) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // On resume, a stale grant is re-minted in a coroutine on this composable's scope,
                // using the same state holders that onReport reads.
                Lifecycle.Event.ON_RESUME -> scope.launch {
                    refreshOnEvent(remint, recovering, { minted.value(it) }, controller, seedLang.orEmpty(), report, restoreTarget, restoreLang)
                }
                // Pausing flushes whatever the beacon has pending.
                Lifecycle.Event.ON_PAUSE -> beacon.value?.flush()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The dispose result comes from RemoveObserverOnDispose, given the same owner and observer
        // that were added above.
        RemoveObserverOnDispose(lifecycleOwner, observer)
    }
    // Keyed on the drive value, so each new drive moves the deck once; a null drive or language
    // does nothing.
    LaunchedEffect(hooks.drive) { hooks.drive?.let { controller.goto(it.slideIndex, it.stepIndex) } }
    LaunchedEffect(hooks.langDrive) { hooks.langDrive?.let { controller.setLang(it.lang) } }

    // Each report updates the shared state that the pill, sheet and language menu read. Any
    // pending restore is then replayed once, because each restore value is cleared as it is read.
    val onReport: (DeckReportPayload) -> Unit = { payload ->
        report.value = payload
        beacon.value?.report(payload.slideIndex, payload.count, payload.lang)
        // A re-minted document starts over; put the reader back where they were.
        restoreTarget.value?.let { target ->
            restoreTarget.value = null
            // The jump is skipped when the new document already reports the target slide and step.
            // A target of slide 4, step 1 against a report of 0, 0 calls goto(4, 1).
            if (target.slideIndex != payload.slideIndex || target.stepIndex != payload.stepIndex) controller.goto(target.slideIndex, target.stepIndex)
        }
        restoreLang.value?.let { lang ->
            restoreLang.value = null
            controller.setLang(lang)
        }
        hooks.onReport?.invoke(payload)
    }
    val onFailure: (DeckWebViewFailure) -> Unit = { failure ->
        // A refused artifact address is re-minted once; a dead transport is the caller's to handle.
        if (failure is DeckWebViewFailure.HttpStatus && failure.code in REMINT_STATUSES) {
            // This path skips the staleness and recovering checks that refreshIfStale makes. A
            // swap passes the new URL up, an extension reloads the current document, and a failure
            // calls onTransportDead.
            scope.launch {
                when (val outcome = remint.refresh()) {
                    is ArtifactRefresh.Swapped -> minted.value(outcome.url)
                    ArtifactRefresh.Extended -> controller.reload()
                    ArtifactRefresh.Failed -> onTransportDead()
                }
            }
        }
    }
    // The web view is built inside a lambda so one configuration can be placed in either the live
    // column or the reader box.
    val deckWeb: @Composable () -> Unit = {
        DeckArtifactWebView(
            artifactUrl = artifactUrl,
            appOrigin = appOrigin,
            controller = controller,
            onReport = onReport,
            modifier = Modifier.fillMaxSize(),
            onRespond = hooks.onRespond ?: {},
            seedLang = seedLang,
            onFailure = onFailure,
            mediaSource = media,
        )
    }
    // Before any report the count comes from the viewer, and it is 1 when that is unknown too.
    val count = report.value?.count ?: viewer.slideCount ?: 1
    // Indexes are zero-based; the live column is given currentIndex + 1.
    val currentIndex = report.value?.slideIndex ?: 0
    // Unlike seedLang, the active language prefers the one the document last reported.
    val activeLang = DeckViewerLogic.activeLang(report.value?.lang, viewer.defaultLang, viewer.languages, accountLang)
    // Besides stepping the bridge by delta, every user navigation bumps chromeActivity and
    // notifies hooks.
    val onNav: (Int) -> Unit = { delta ->
        controller.nav(delta)
        chromeActivity.intValue += 1
        hooks.onUserNavigate?.invoke()
    }
    val pickLang: (String) -> Unit = { lang ->
        languageMenuOpen = false
        controller.setLang(lang)
        hooks.onPickLanguage?.invoke(lang)
    }
    val landscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    val live = hooks.live
    // With a live hook the live column takes over the title toggle and navigation; the reader top
    // bar, pill and gesture overlay are not drawn.
    if (live != null) {
        LiveDeckColumn(
            live = live,
            title = viewer.title,
            deckWeb = deckWeb,
            blackout = hooks.blackout,
            titleShown = titleShown,
            onToggleTitle = { titleShown = !titleShown },
            onNav = onNav,
            onClose = onExit,
            current = currentIndex + 1,
            total = count,
            languages = viewer.languages,
            activeLang = activeLang.orEmpty(),
            languageMenuOpen = languageMenuOpen,
            onLanguageMenuOpen = { languageMenuOpen = it },
            onPickLang = pickLang,
            overflow = { DeckViewerViewParts.overflowAnchor { sheetOpen.value = true } },
        )
    } else {
        Box(Modifier.fillMaxSize().background(CueColors.house)) {
            deckWeb()
            // Later children of the Box draw on top, so the blackout covers the deck while the
            // overlay and chrome added after it stay usable.
            if (hooks.blackout) Box(Modifier.fillMaxSize().background(androidx.compose.ui.graphics.Color.Black))
            // Tap zones and swipes are attached only when hooks allow reader navigation.
            if (hooks.readerNavigation) GestureOverlay(landscape, onNav) { titleShown = !titleShown }
            ReaderTopBar(
                title = viewer.title,
                languages = viewer.languages,
                activeLang = activeLang.orEmpty(),
                languageMenuOpen = languageMenuOpen,
                onLanguageMenuOpen = { languageMenuOpen = it },
                onPickLang = pickLang,
                onClose = onExit,
                accessory = hooks.chromeAccessory,
                onShareLink = {
                    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, viewer.shareUrl.toString())
                    context.startActivity(Intent.createChooser(send, null))
                },
            )
            // hidden is aligned to count, so the pill label and scrub slots match the slide count
            // in use.
            SlidePill(
                modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = Spacing.lg),
                count = count,
                hidden = SlideNav.alignedHidden(viewer.hidden, count),
                currentIndex = currentIndex,
                preview = preview,
                sheetOpen = sheetOpen,
                chromeActivity = chromeActivity,
                controller = controller,
            )
        }
    }
    // The sheet is drawn outside both branches, so the live column's overflow anchor opens it too.
    if (sheetOpen.value) {
        val hidden = SlideNav.alignedHidden(viewer.hidden, count)
        val titles = SlideNav.alignedTitles(viewer.navTitles, count)
        // Hidden slides are left out (showsHidden = false). An untitled slide gets a numbered
        // label, and titles resolve in the active language with the viewer default as fallback.
        val rows = SlideNav.rows(
            count, hidden, showsHidden = false,
            untitled = { n -> context.getString(R.string.viewer_slide_untitled, n) },
            title = { i -> SlideNav.titleText(titles.getOrNull(i), activeLang, viewer.defaultLang) },
        )
        // Both jump actions close the sheet first; start over goes to the index
        // SlideNav.startIndex picks with hidden slides excluded.
        SlideSheet(
            rows = rows,
            numbering = SlideNav.numbering(showsHidden = false),
            count = count,
            hidden = hidden,
            currentIndex = currentIndex,
            onJump = { index ->
                sheetOpen.value = false
                jumpTo(controller, chromeActivity, index)
            },
            onDismiss = { sheetOpen.value = false },
            onStartOver = {
                sheetOpen.value = false
                jumpTo(controller, chromeActivity, SlideNav.startIndex(count, hidden, showsHidden = false))
            },
        )
    }
}

/** Statuses of a refused artifact address (expired or revoked grant). */
private val REMINT_STATUSES = setOf(401, 403, 410)

/**
 * The reader's top row: close, a title that takes the remaining width, an optional accessory, a
 * language menu when DeckViewerLogic allows it, and a more menu whose single item shares the link.
 */
@Composable
private fun ReaderTopBar(
    title: String,
    languages: List<String>,
    activeLang: String,
    languageMenuOpen: Boolean,
    onLanguageMenuOpen: (Boolean) -> Unit,
    onPickLang: (String) -> Unit,
    onClose: () -> Unit,
    accessory: (@Composable () -> Unit)?,
    onShareLink: () -> Unit,
) {
    // The more menu's flag is local, while the language menu's flag belongs to the caller, so
    // picking a language can close that menu.
    var moreOpen by remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().padding(horizontal = Spacing.md, vertical = Spacing.sm),
        horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        DeckIconButton(onClose, stringResource(R.string.common_close), DeckViewerViewParts.xIcon)
        // weight(1f) gives the title the space left after the buttons, so a long title is cut with
        // an ellipsis rather than pushing the buttons off the row.
        Text(
            title, color = CueColors.ivory, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
            maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
        )
        accessory?.invoke()
        if (DeckViewerLogic.showLanguageMenu(languages.size)) {
            Box {
                DeckIconButton({ onLanguageMenuOpen(true) }, stringResource(R.string.viewer_language), DeckViewerViewParts.globeIcon)
                DropdownMenu(expanded = languageMenuOpen, onDismissRequest = { onLanguageMenuOpen(false) }) {
                    // The active language is the one marked selected; picking calls onPickLang,
                    // which also closes the menu.
                    languages.forEach { lang -> MenuCheckRow(LanguageNames.label(lang), selected = lang == activeLang) { onPickLang(lang) } }
                }
            }
        }
        Box {
            DeckViewerViewParts.deckMoreButton { moreOpen = true }
            DropdownMenu(expanded = moreOpen, onDismissRequest = { moreOpen = false }) {
                // The item closes the menu before sharing.
                DropdownMenuItem(
                    text = DeckViewerViewParts.shareLinkText,
                    leadingIcon = DeckViewerViewParts.shareIcon,
                    onClick = { moreOpen = false; onShareLink() },
                )
            }
        }
    }
}

/** The reader's position pill: tap opens the sheet, a drag scrubs through the visible slides. */
@Composable
private fun SlidePill(
    modifier: Modifier,
    count: Int,
    hidden: List<Boolean>,
    currentIndex: Int,
    preview: Boolean,
    sheetOpen: MutableState<Boolean>,
    chromeActivity: MutableIntState,
    controller: DeckBridgeController,
) {
    val density = LocalDensity.current
    // Scrub slots are rebuilt only when count or hidden changes, and the drag handler, keyed on
    // slots, restarts with them.
    val slots = remember(count, hidden) { SlideScrub.slots(count, hidden, showsHidden = false) }
    // The drag handler is not keyed on the index, so it reads the current one through this holder.
    val currentState = rememberUpdatedState(currentIndex)
    // A non-null position means a scrub is in progress, and it shows the hint line above the pill.
    val scrubPosition = remember { mutableStateOf<Float?>(null) }
    val scrubCancelled = remember { mutableStateOf(false) }
    // The accessibility description is built from the same index, count and hidden flags as the
    // visible label.
    val a11y = SlideNav.pillDescription(currentIndex, count, hidden).resolve()
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(Spacing.xs)) {
        scrubPosition.value?.let { position ->
            val hint = if (scrubCancelled.value) R.string.viewer_scrub_release_to_cancel else R.string.viewer_scrub_release_to_go
            // When no target is found, only the hint shows, after two spaces.
            val target = SlideScrub.target(position, slots)
            Text(
                (target?.let { SlideNav.pillLabel(it, count, hidden) } ?: "") + "  " + stringResource(hint),
                color = CueColors.dim, fontSize = 12.sp,
            )
        }
        Row(
            Modifier
                .clip(RoundedCornerShape(50))
                .background(CueColors.stage.copy(alpha = 0.92f))
                .pointerInput(Unit) { with(PillTapGestures(sheetOpen, chromeActivity)) { invoke() } }
                .pointerInput(slots) {
                    // The sizes are given in dp and converted with the current density, so 48 dp
                    // is 144 px at density 3. trackWidthPx is the pill's width when the handler
                    // starts.
                    with(
                        PillDragGestures(
                            slots, currentState, scrubPosition, scrubCancelled, chromeActivity, controller,
                            trackWidthPx = size.width.toFloat(),
                            fineLiftPx = with(density) { 48.dp.toPx() },
                            finePxPerSlide = with(density) { 24.dp.toPx() },
                            cancelDropPx = with(density) { 64.dp.toPx() },
                        ),
                    ) { invoke() }
                }
                .semantics { contentDescription = a11y }
                .padding(horizontal = Spacing.md, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The draft marker shows only in preview, ahead of the position label.
            if (preview) Text(stringResource(R.string.viewer_draft_pill), color = CueColors.prompt, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            // The label uses the same pillLabel as the scrub hint, set in monospace.
            Text(SlideNav.pillLabel(currentIndex, count, hidden), color = CueColors.ivory, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
        }
    }
}
