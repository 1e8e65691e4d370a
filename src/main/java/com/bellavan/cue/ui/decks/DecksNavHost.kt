/*
 * Builds the decks-tab navigation graph and the state its routes share. One DecksStore, one
 * DeckDetailCache and one ScreenFleetModel are created per host, so the library, deck pages,
 * present consoles and screen routes all see the same loaded decks and the same pending screen
 * code. Pending deep links from the app graph are taken once and turned into navigations. Viewer
 * and live routes put their richer data (scanned URL, credentials, audience key) into
 * ViewerArrivals, and only a token rides the route. Own-deck routes wait on ResolvedDeck, which
 * forces a library load for unknown ids, while viewer and shared present routes fall back to
 * Deck.stub.
 */
package com.bellavan.cue.ui.decks

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.bellavan.cue.core.CueApi
import com.bellavan.cue.core.CueDeepLink
import com.bellavan.cue.core.Deck
import com.bellavan.cue.core.DeckDetailCache
import com.bellavan.cue.core.DecksResponse
import com.bellavan.cue.core.LatencyTimeline
import com.bellavan.cue.core.LibraryEventsClient
import com.bellavan.cue.core.RoomClient
import com.bellavan.cue.core.ViewerArrival
import com.bellavan.cue.core.ViewerArrivals
import com.bellavan.cue.core.ViewerCredentials
import com.bellavan.cue.ui.LocalAppGraph
import com.bellavan.cue.ui.live.LiveAudienceScreen
import com.bellavan.cue.ui.present.GranteePresentStart
import com.bellavan.cue.ui.present.PresentLogic
import com.bellavan.cue.ui.present.PresentModel
import com.bellavan.cue.ui.present.PresentView
import com.bellavan.cue.ui.present.ScreenBookingsApi
import com.bellavan.cue.ui.present.ScreensApi
import com.bellavan.cue.ui.scan.ScanView
import com.bellavan.cue.ui.screens.AddScreenScreen
import com.bellavan.cue.ui.screens.ScreenCastScreen
import com.bellavan.cue.ui.screens.ScreenDetailScreen
import com.bellavan.cue.ui.screens.ScreenFleetModel
import com.bellavan.cue.ui.screens.ScreenIdleDeckScreen
import com.bellavan.cue.ui.screens.ScreensScreen
import com.bellavan.cue.ui.settings.SettingsScreen
import com.bellavan.cue.ui.share.DeckShareScreen
import com.bellavan.cue.ui.theme.CueColors
import com.bellavan.cue.ui.viewer.DeckViewerScreen
import kotlinx.coroutines.launch
import okhttp3.HttpUrl

/**
 * Decks-tab navigation: library, deck detail, viewer, share, present, scanner and screens.
 */
@Composable
fun DecksNavHost() {
    val graph = LocalAppGraph.current
    val nav = rememberNavController()
    val scope = rememberCoroutineScope()
    // Remembered without keys, so the store lives as long as this host stays composed. Its loads
    // run in the host's coroutine scope and are cancelled when the host leaves composition.
    val decksStore = remember {
        DecksStore(
            api = graph.api,
            events = LibraryEventsClient(graph.httpClient, graph.appConfig.appOrigin),
            scope = scope,
            storedDeck = { id -> graph.offlineStore.storedDeck(id) },
            snapshot = graph.librarySnapshot
        )
    }
    // One cache for all deck routes. It is handed to the detail screen, and the view and present
    // routes read it back with fresh(id) as their initial detail.
    val detailCache = remember { DeckDetailCache() }
    val context = LocalContext.current
    // One fleet model shared by the screens routes and the present consoles.
    val fleet = remember {
        // decksLoader fetches the deck list straight from /api/decks with patient timeouts instead
        // of reading decksStore, so the fleet model gets its own copy of the list.
        ScreenFleetModel(
            screensApi = ScreensApi(graph.api),
            bookingsApi = ScreenBookingsApi(graph.api),
            scope = scope,
            decksLoader = { graph.api.get<DecksResponse>("/api/decks", timeouts = CueApi.Timeouts.Patient).decks },
            startGrantee = GranteePresentStart(graph.api),
        )
    }

    /** Sets the pending own-screen code and opens add-screen, optionally replacing the scanner. */
    fun openAddScreen(code: String, popScan: Boolean = false) {
        // Set before navigating, so the add-screen route finds the code on the shared fleet model
        // when it opens.
        fleet.pendingOwnCode = code
        nav.navigate("screens/add") {
            // Example from the scanner: the stack decks → scan becomes decks → screens/add, so
            // back from add-screen skips the scanner.
            if (popScan) popUpTo(SCAN_ROUTE) { inclusive = true }
        }
    }

    // Consumes pending deep links: scanner nonce, add-screen code or a deck.
    val pendingLink = graph.deepLinks.pending.collectAsState().value
    // Keyed on the pending value, so each new link restarts the effect. take() returning null, for
    // example after the link was already consumed, ends it at once.
    androidx.compose.runtime.LaunchedEffect(pendingLink) {
        val link = graph.deepLinks.take() ?: return@LaunchedEffect
        when (link) {
            is CueDeepLink.AddScreen -> openAddScreen(link.code)
            is CueDeepLink.Cast -> nav.navigate("scan?nonce=${Uri.encode(link.nonce)}")
            // In the host's scope: take() clears the pending link, which cancels this effect while the load
            // below suspends.
            is CueDeepLink.DeckLink -> scope.launch {
                // Load the library once if the deck isn't known yet; unknown decks open in the viewer.
                if (decksStore.deck(link.deckId) == null) decksStore.load()
                // Read again after the load. If the deck is still null, it is not in the user's
                // library, and the link falls through to the standalone viewer.
                val d = decksStore.deck(link.deckId)
                if (d != null) {
                    nav.navigate("deck/${link.deckId}")
                } else {
                    // A deep link carries no viewer credentials, so NONE is stored with the link's
                    // URL in the arrivals registry.
                    nav.navigate(
                        viewerRoute(link.deckId, link.url, ViewerCredentials.NONE),
                    )
                }
            }
            is CueDeepLink.Unsupported -> Unit
        }
    }
    // "decks" is the root, so popping from any first-level route returns to the library list.
    NavHost(navController = nav, startDestination = "decks") {
        // The two others'-deck callbacks begin a latency timeline before navigating, so timing
        // starts at the tap.
        composable("decks") {
            DecksScreen(
                store = decksStore,
                onOpenDeck = { id -> nav.navigate("deck/$id") },
                onOpenSettings = { nav.navigate("settings") },
                onNewDeck = { nav.navigate("newdeck") },
                onScan = { nav.navigate("scan") },
                onOpenScreens = { nav.navigate("screens") },
                onOpenOthersDeck = { deck ->
                    graph.timelines.begin(LatencyTimeline.Kind.Open, deck.id)
                    nav.navigate(viewerRoute(deck.id, null, ViewerCredentials.NONE))
                },
                onPresentOthersDeck = { deck ->
                    // A granted deck opens in the shared present console.
                    graph.timelines.begin(LatencyTimeline.Kind.Present, deck.id)
                    nav.navigate(presentRoute(deck.id, null, shared = true))
                },
            )
        }
        composable(
            route = "screens",
        ) {
            // The screens list and every screen route below share the one fleet model, so a screen
            // added or edited on one route is already there when another opens.
            ScreensScreen(
                model = fleet,
                onBack = { nav.popBackStack() },
                onOpenScreen = { code -> nav.navigate("screens/${Uri.encode(code)}") },
                onScan = { nav.navigate("scan") },
            )
        }
        composable("screens/add") {
            AddScreenScreen(
                model = fleet,
                onClose = { nav.popBackStack() },
                onAdded = { screenId ->
                    nav.navigate("screens/${Uri.encode(screenId)}") {
                        // After an add, screens → screens/add → screens/{id} becomes screens →
                        // screens/{id}, so back goes to the list rather than the add form.
                        popUpTo("screens/add") { inclusive = true }
                    }
                },
            )
        }
        // Codes are Uri.encode'd when navigating, so a code containing '/' or '?' stays one path
        // segment. A missing argument becomes the empty string.
        composable("screens/{id}") { entry ->
            val screenId = entry.arguments?.getString("id").orEmpty()
            ScreenDetailScreen(
                model = fleet,
                screenId = screenId,
                onBack = { nav.popBackStack() },
                onCast = { nav.navigate("screens/${Uri.encode(screenId)}/cast") },
                onEditIdle = { nav.navigate("screens/${Uri.encode(screenId)}/idle") },
            )
        }
        // Same id handling as the detail route; the idle-deck editor works on the shared fleet
        // model.
        composable("screens/{id}/idle") { entry ->
            val screenId = entry.arguments?.getString("id").orEmpty()
            ScreenIdleDeckScreen(
                model = fleet,
                screenId = screenId,
                onBack = { nav.popBackStack() },
            )
        }
        // Same id handling; this entry is removed when presenting starts (below).
        composable("screens/{id}/cast") { entry ->
            val screenId = entry.arguments?.getString("id").orEmpty()
            ScreenCastScreen(
                model = fleet,
                screenId = screenId,
                onBack = { nav.popBackStack() },
                onStartPresenting = { deckId, roomId, shared ->
                    // The console replaces the cast picker on the back stack.
                    nav.navigate(presentRoute(deckId, roomId, shared)) {
                        // popUpTo takes the route pattern, which matches this cast entry, so back
                        // from the console returns to the screen detail page.
                        popUpTo("screens/{id}/cast") { inclusive = true }
                    }
                },
            )
        }
        // Scanner; every result replaces it on the back stack.
        composable(SCAN_ROUTE, arguments = listOf(navArgument("nonce") {
            // The nonce is optional, so plain navigate("scan") also matches SCAN_ROUTE, with a
            // null presetNonce.
            type = NavType.StringType; nullable = true; defaultValue = null
        })) { entry ->
            ScanView(
                onClose = { nav.popBackStack() },
                onPresent = { id, room, shared ->
                    nav.navigate(presentRoute(id, room, shared)) {
                        // Each scanner result removes the scan entry, so back from the opened
                        // destination skips the camera.
                        popUpTo(SCAN_ROUTE) { inclusive = true }
                    }
                },
                onViewDeck = { id, url ->
                    // Credentials embedded in the scanned URL ride the arrivals registry.
                    nav.navigate(viewerRoute(id, url, ViewerCredentials.parse(url))) {
                        // ViewerCredentials.parse(url) pulls credentials out of the scanned URL.
                        // viewerRoute stores them under a token instead of in the route string.
                        popUpTo(SCAN_ROUTE) { inclusive = true }
                    }
                },
                onJoinLive = { id, room, key ->
                    nav.navigate(liveRoute(id, room, key)) { popUpTo(SCAN_ROUTE) { inclusive = true } }
                },
                onAddScreen = { code -> openAddScreen(code, popScan = true) },
                presetNonce = entry.arguments?.getString("nonce"),
            )
        }
        // On save, the form is popped first, then a forced reload makes the new deck show in the
        // library.
        composable("newdeck") {
            com.bellavan.cue.ui.author.NewDeckScreen(
                onClose = { nav.popBackStack() },
                onSaved = { nav.popBackStack(); scope.launch { decksStore.load(force = true) } },
            )
        }
        // A missing id becomes "", which ResolvedDeck treats like any unknown id.
        composable("deck/{id}") { entry ->
            val id = entry.arguments?.getString("id") ?: ""
            // Renders the detail screen only once the deck is found in the store; until then a
            // loading, failed or not-found placeholder shows.
            ResolvedDeck(decksStore, id) { deck ->
                DeckDetailScreen(
                    deck = deck,
                    onBack = { nav.popBackStack() },
                    onView = {
                        graph.timelines.begin(LatencyTimeline.Kind.Open, id)
                        nav.navigate("deck/$id/view")
                    },
                    onPresent = {
                        graph.timelines.begin(LatencyTimeline.Kind.Present, id)
                        nav.navigate("deck/$id/present")
                    },
                    onResume = { roomId -> nav.navigate("deck/$id/present?room=${Uri.encode(roomId)}") },
                    onShare = { nav.navigate("deck/$id/share") },
                    details = detailCache,
                    // Only a deck in the live-loaded library, not a snapshot, counts.
                    ownedRow = !decksStore.showingSnapshot &&
                        (decksStore.state as? DecksStore.LoadState.Loaded)?.decks?.any { d -> d.id == id } == true,
                )
            }
        }
        composable("deck/{id}/share") { entry ->
            val id = entry.arguments?.getString("id")
            // After a share change, a forced library reload refreshes the shelf, since sharing can
            // change what the store lists.
            ResolvedDeck(decksStore, id ?: "") { deck ->
                DeckShareScreen(
                    deck = deck,
                    onBack = { nav.popBackStack() },
                    onMutation = { scope.launch { decksStore.load(force = true) } },
                )
            }
        }
        composable("deck/{id}/view") { entry ->
            val id = entry.arguments?.getString("id") ?: ""
            ResolvedDeck(decksStore, id) { deck ->
                val initialDetail = androidx.compose.runtime.remember(entry.id) { detailCache.fresh(id) }
                DeckViewerScreen(deck = deck, onClose = { nav.popBackStack() }, initialDetail = initialDetail)
            }
        }
        // Unlike deck/{id}/view, this route doesn't wait for the library. An unknown id opens
        // against Deck.stub(id) with the arrival's URL and credentials.
        composable(
            route = VIEWER_ROUTE,
            arguments = listOf(
                navArgument("a") { type = NavType.StringType; nullable = true; defaultValue = null },
            ),
        ) { entry ->
            val id = entry.arguments?.getString("id") ?: ""
            // Peeked, not consumed: returning to this entry still finds the arrival.
            val arrival = androidx.compose.runtime.remember(entry.id) {
                // The token in "a" is the one viewerRoute got from ViewerArrivals.put.
                ViewerArrivals.peek(entry.arguments?.getString("a"))
            }
            val deck = decksStore.deck(id) ?: Deck.stub(id)
            DeckViewerScreen(
                deck = deck,
                onClose = { nav.popBackStack() },
                arrival = arrival,
                licensed = true,
            )
        }
        // Reached only through liveRoute, which stores the audience key under the token in "a".
        composable(LIVE_ROUTE, arguments = listOf(
            navArgument("a") { type = NavType.StringType; nullable = true; defaultValue = null },
        )) { entry ->
            val id = entry.arguments?.getString("id") ?: ""
            val arrival = androidx.compose.runtime.remember(entry.id) {
                ViewerArrivals.peek(entry.arguments?.getString("a"))
            }
            val room = entry.arguments?.getString("room").orEmpty()
            // When peek finds no arrival for the token, audienceKey is null.
            val audienceKey = arrival?.credentials?.shareKey
            LiveAudienceScreen(deckId = id, roomId = room, audienceKey = audienceKey, onClose = { nav.popBackStack() })
        }
        composable("deck/{id}/present?room={room}", arguments = listOf(
            navArgument("room") { type = NavType.StringType; nullable = true; defaultValue = null },
        )) { entry ->
            val id = entry.arguments?.getString("id") ?: ""
            // Null when the route was opened without ?room.
            val roomArg = entry.arguments?.getString("room")
            // Room decided once per entry from the route argument, whether this entry was
            // already shown, and any resumable presentation.
            val restoredEntry = androidx.compose.runtime.saveable.rememberSaveable { androidx.compose.runtime.mutableStateOf(false) }
            // No keys, so the room is computed once per composition of this entry and later
            // argument or persisted-room changes don't move an open console. After the entry is
            // rebuilt from saved state, it is recomputed with restoredEntry true.
            val consoleRoom = androidx.compose.runtime.remember {
                PresentLogic.consoleRoomId(
                    roomArg = roomArg,
                    restoredEntry = restoredEntry.value,
                    persistedRoomId = graph.activePresentation.resumable(id)?.roomId,
                )
            }
            // SideEffect runs after the composition is applied, so the remember block above has
            // already read false on first show. The flag is saved, so a rebuild of this entry from
            // saved state sees true.
            androidx.compose.runtime.SideEffect { restoredEntry.value = true }
            ResolvedDeck(decksStore, id) { deck ->
                PresentConsole(deck, consoleRoom, grantee = false, initialDetail = detailCache.fresh(deck.id), fleet = fleet) { nav.popBackStack() }
            }
        }
        composable(SHARED_PRESENT_ROUTE, arguments = listOf(
            navArgument("room") { type = NavType.StringType; nullable = true; defaultValue = null },
        )) { entry ->
            val id = entry.arguments?.getString("id") ?: ""
            val roomArg = entry.arguments?.getString("room")
            val restoredEntry = androidx.compose.runtime.saveable.rememberSaveable { androidx.compose.runtime.mutableStateOf(false) }
            // Same once-per-composition room decision as the own-deck present route.
            val consoleRoom = androidx.compose.runtime.remember {
                PresentLogic.consoleRoomId(
                    roomArg = roomArg,
                    restoredEntry = restoredEntry.value,
                    persistedRoomId = graph.activePresentation.resumable(id)?.roomId,
                )
            }
            androidx.compose.runtime.SideEffect { restoredEntry.value = true }
            // The openable shelf copy when there is one, else a stub.
            val deck = androidx.compose.runtime.remember(id) {
                // Keyed on id only, so the deck is chosen once. A shelf that finishes loading
                // later doesn't replace a stub already picked.
                decksStore.shelf.firstOrNull { it.id == id && it.isOpenable }?.asDeck()
                    ?: Deck.stub(id)
            }
            // Grantee console with no cached detail. It opens at once, without waiting for the
            // library.
            PresentConsole(deck, consoleRoom, grantee = true, initialDetail = null, fleet = fleet) { nav.popBackStack() }
        }
        composable("settings") {
            SettingsScreen(onBack = { nav.popBackStack() })
        }
    }
}

/** Present route; shared decks are addressed under `shared/` with an encoded id. */
private fun presentRoute(deckId: String, roomId: String?, shared: Boolean): String {
    // Example: presentRoute("d1", "r 1", false) gives "deck/d1/present?room=r%201", and with
    // shared = true gives "shared/d1/present?room=r%201". A null room omits the query, and the
    // route's room argument defaults to null.
    val base = if (shared) "shared/${Uri.encode(deckId)}/present" else "deck/$deckId/present"
    return if (roomId == null) base else "$base?room=${Uri.encode(roomId)}"
}

/** Viewer route; the arrival travels through [ViewerArrivals], only its token rides the URL. */
private fun viewerRoute(deckId: String, url: HttpUrl?, credentials: ViewerCredentials): String {
    // Building the route is what registers the arrival. Each call stores a new entry under a new
    // token.
    val token = ViewerArrivals.put(ViewerArrival(deckId, url, credentials))
    return "viewer/${Uri.encode(deckId)}?a=${Uri.encode(token)}"
}

/** Live-audience route; the audience key travels through [ViewerArrivals]. */
private fun liveRoute(deckId: String, roomId: String, audienceKey: String?): String {
    // Example: liveRoute("d1", "r1", null) gives "live/d1?room=r1&a=" plus the encoded token; a
    // null key is stored as a null shareKey.
    val token = ViewerArrivals.put(ViewerArrival(deckId, null, ViewerCredentials(shareKey = audienceKey)))
    return "live/${Uri.encode(deckId)}?room=${Uri.encode(roomId)}&a=${Uri.encode(token)}"
}

/**
 * The patterns below must match the strings built by viewerRoute, liveRoute, presentRoute and
 * navigate("scan…"), or navigation to them fails.
 */
private const val VIEWER_ROUTE = "viewer/{id}?a={a}"
private const val LIVE_ROUTE = "live/{id}?room={room}&a={a}"
private const val SHARED_PRESENT_ROUTE = "shared/{id}/present?room={room}"
private const val SCAN_ROUTE = "scan?nonce={nonce}"

/**
 * Present console for a deck. The grantee variant gets no initial detail and no offline
 * store. Adding a screen from the console opens the add-screen sheet in a dialog.
 */
@Composable
private fun PresentConsole(
    deck: Deck,
    consoleRoom: String?,
    grantee: Boolean,
    initialDetail: DeckDetailCache.Entry?,
    fleet: ScreenFleetModel,
    onClose: () -> Unit,
) {
    val graph = LocalAppGraph.current
    val scope = rememberCoroutineScope()
    // The model receives the application context, which outlives the hosting activity.
    val appContext = LocalContext.current.applicationContext
    // Plain remember: the add-screen dialog's open flag is not restored after recreation.
    var showAddScreen by remember { mutableStateOf(false) }
    // A new model is built only when the room, deck id or grantee flag changes. A new Deck object
    // with the same id keeps the existing model.
    val model = androidx.compose.runtime.remember(consoleRoom, deck.id, grantee) {
        PresentModel(
            api = graph.api,
            appConfig = graph.appConfig,
            roomClient = RoomClient(graph.httpClient, graph.commandsClient),
            deck = deck,
            scope = scope,
            appContext = appContext,
            persistentStore = graph.activePresentation,
            prefs = graph.prefs,
            consoleRoomOverride = consoleRoom,
            asksApi = graph.asksApi,
            latencyTimelines = graph.timelines,
            initialDetail = if (grantee) null else initialDetail,
            captionClient = graph.captionClient,
            heldGrants = graph.heldGrants,
            offlineStore = if (!grantee) graph.offlineStore else null,
            grantee = grantee,
        )
    }
    // onAddScreen sets the code on the shared fleet and opens the sheet here, without leaving the
    // console's back-stack entry.
    PresentView(
        model = model,
        onClose = onClose,
        onAddScreen = { code ->
            fleet.pendingOwnCode = code
            showAddScreen = true
        },
    )
    if (showAddScreen) {
        // The code is already set on the fleet; the sheet closes on add or dismiss.
        Dialog(
            onDismissRequest = { showAddScreen = false },
            properties = DialogProperties(
                usePlatformDefaultWidth = false,
            ),
        ) {
            // Both close paths only clear the flag, so after adding a screen the user is back on
            // the same console.
            AddScreenScreen(
                model = fleet,
                onClose = { showAddScreen = false },
                onAdded = { showAddScreen = false },
            )
        }
    }
}

/** Resolve a deck for display from the shelf; load the library when it isn't there yet. */
@Composable
private fun ResolvedDeck(store: DecksStore, id: String, content: @Composable (Deck) -> Unit) {
    // Both values are read from the store on each recomposition, so the branches below follow the
    // store as it loads.
    val found = store.deck(id)
    val state = store.state
    val scope = rememberCoroutineScope()
    // Keyed on whether the deck is missing. For an unknown id one forced load runs. Once the deck
    // appears, the effect restarts and does nothing; if it disappears, another forced load runs.
    androidx.compose.runtime.LaunchedEffect(id, found == null) {
        if (found == null) store.load(force = true)
    }
    when {
        // Checked first, so a found deck renders even while a reload is in flight or has failed.
        found != null -> content(found)
        // Retry launches another forced load in this composable's scope. The failure message stays
        // until the state changes.
        state is DecksStore.LoadState.Failed -> DeckPlaceholder(state.message.resolve()) {
            TextButton(
                onClick = { scope.launch { store.load(force = true) } },
                content = DecksNavHostParts.retryLabel,
            )
        }
        // Shown while loading. If the load ends with the id still absent, the else branch shows
        // not-found.
        state is DecksStore.LoadState.Loading ->
            DeckPlaceholder(stringResource(com.bellavan.cue.R.string.decks_loading))
        else -> DeckPlaceholder(stringResource(com.bellavan.cue.R.string.decks_not_found))
    }
}

/**
 * Full-screen house-coloured panel with a centred message and an optional action under it.
 * ResolvedDeck uses it for loading, failure and not-found.
 */
@Composable
private fun DeckPlaceholder(message: String, action: (@Composable () -> Unit)? = null) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(CueColors.house),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(message, color = CueColors.dim, fontSize = 15.sp)
            // Only the failure case passes an action, the retry button.
            action?.invoke()
        }
    }
}
