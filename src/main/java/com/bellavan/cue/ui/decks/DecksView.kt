/*
 * Builds the Library screen. DecksScreen ties live updates, offline sync and update checks to the
 * lifecycle, shows an update banner and a search field, and switches between the store's load
 * states inside one pull-to-refresh box. LibraryList asks DeckLibrary for the filtered sections
 * and emits one keyed run of lazy items per section. storedOnly adds offline copies that neither
 * the loaded decks nor the shelf list. DeckRow and ShelfRow both hand off to LibraryRow, which
 * draws the new highlight, the offline check and the star pin toggle. runOfflineSync does nothing
 * unless a live load has happened.
 */
package com.bellavan.cue.ui.decks

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.bellavan.cue.R
import com.bellavan.cue.core.AppGraph
import com.bellavan.cue.core.Deck
import com.bellavan.cue.core.offline.OfflineDeckState
import com.bellavan.cue.core.update.UpdateDownloadState
import com.bellavan.cue.ui.CheckIcon
import com.bellavan.cue.ui.DeckIconButton
import com.bellavan.cue.ui.GearIcon
import com.bellavan.cue.ui.LocalAppGraph
import com.bellavan.cue.ui.PlusIcon
import com.bellavan.cue.ui.QrIcon
import com.bellavan.cue.ui.TvIcon
import com.bellavan.cue.ui.clickableNoRipple
import com.bellavan.cue.ui.iconButtonLabel
import com.bellavan.cue.ui.theme.CueColors
import com.bellavan.cue.ui.theme.Spacing
import com.bellavan.cue.ui.theme.StatusBadge
import com.bellavan.cue.ui.theme.cardSurface
import com.bellavan.cue.ui.update.rememberUpdateInstallFlow
import kotlinx.coroutines.launch

/**
 * The Library: the account's decks and its shelf in Pinned / Your decks / Shared sections, searchable, with pin
 * toggles, a brief "new" mark on arrivals, pull to refresh, and live refreshes from the library event stream while
 * the screen is started. Decks kept offline but missing from both lists show under "On this device".
 */
@Composable
fun DecksScreen(
    store: DecksStore,
    onOpenDeck: (String) -> Unit,
    onOpenSettings: () -> Unit,
    onNewDeck: () -> Unit,
    onScan: () -> Unit,
    onOpenScreens: () -> Unit,
    onOpenOthersDeck: (ShelfCard) -> Unit,
    onPresentOthersDeck: (ShelfCard) -> Unit,
) {
    // Reading this outside a LocalAppGraph provider throws during composition.
    val graph = LocalAppGraph.current
    // The refresh, reload and lifecycle coroutines are launched here, so they are cancelled when
    // DecksScreen leaves the composition.
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Drives the pull-to-refresh spinner. In this file it is written only through
    // decksScreenRefreshing, which is handed the holder itself.
    val refreshing = remember { mutableStateOf(false) }
    // Collected once and passed down, so every row and the on-device list read the same
    // offline-state map in a given composition.
    val offlineStates by graph.offlineStore.states.collectAsState()

    // While started: the event stream is open, and each start loads (unless fresh), syncs offline copies and checks
    // for an app update.
    DisposableEffect(lifecycleOwner, store) {
        // The effect is keyed on lifecycleOwner and store, so a change to either disposes this
        // observer and registers a fresh one.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // Sync and update check are two separate launches, so the update check does not
                // wait for the offline sync to finish.
                Lifecycle.Event.ON_START -> {
                    store.startLiveUpdates()
                    scope.launch { decksObserverOfflineSync(graph, store) }
                    scope.launch { decksObserverCheckUpdates(graph.updateManager) }
                }
                // Each ON_STOP pairs with the startLiveUpdates of the ON_START before it.
                Lifecycle.Event.ON_STOP -> store.stopLiveUpdates()
                else -> Unit
            }
        }
        // A new observer is brought up to the current lifecycle state, so a screen composed into
        // an already-started lifecycle still gets ON_START.
        lifecycleOwner.lifecycle.addObserver(observer)
        // The returned value is the effect's DisposableEffectResult, disposed when the keys change
        // or the screen leaves composition. It is handed the observer and the store for that
        // teardown.
        LifecycleDisposable(lifecycleOwner, observer, store)
    }

    // These strings are resolved here because storedOnlySection is a plain LazyListScope builder,
    // not a composable, so it cannot call stringResource itself.
    val searchHint = stringResource(R.string.decks_search_placeholder)
    val onDeviceTitle = stringResource(R.string.decks_section_on_device)
    Column(Modifier.fillMaxSize().background(CueColors.house)) {
        LibraryTopBar(onOpenSettings, onNewDeck, onScan, onOpenScreens)
        // UpdateBanner emits nothing when no update is shown, and the search field then sits right
        // under the top bar.
        UpdateBanner(graph)
        // Edits go straight into store.query, and both the sections and the on-device list filter
        // by it on the next recomposition.
        OutlinedTextField(
            value = store.query,
            onValueChange = { store.query = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = Spacing.lg),
            singleLine = true,
            placeholder = { Text(searchHint, color = CueColors.faint) },
        )
        // Tapping the error line sets pinError to null, which removes the line.
        store.pinError?.let { error ->
            Text(
                error.resolve(),
                modifier = Modifier.fillMaxWidth().clickableNoRipple { store.pinError = null }.padding(Spacing.lg),
                color = CueColors.ivory,
                fontSize = 14.sp,
            )
        }
        // The refresh box wraps every load state, so the list can also be pulled from the failure
        // view.
        PullToRefreshBox(
            isRefreshing = refreshing.value,
            onRefresh = { scope.launch { decksScreenRefreshing(store, refreshing) } },
            modifier = Modifier.fillMaxSize(),
        ) {
            when (val state = store.state) {
                // While loading, only the spinner shows, even if offline copies exist. Only Failed
                // and Loaded list them.
                DecksStore.LoadState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    DecksViewParts.loadingIndicator()
                }
                is DecksStore.LoadState.Failed -> Column(
                    Modifier.fillMaxSize().padding(Spacing.xl),
                    verticalArrangement = Arrangement.spacedBy(Spacing.sm),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(stringResource(R.string.decks_load_failed_title), color = CueColors.ivory, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                    Text(state.message.resolve(), color = CueColors.dim, fontSize = 15.sp)
                    TextButton(
                        onClick = { scope.launch { decksScreenReload(store) } },
                        content = DecksViewParts.retryLabel,
                    )
                    // No deck list loaded, so emptyList() is passed for decks. Every stored deck
                    // whose id is not on the shelf then counts as on-device only.
                    val stored = storedOnly(graph, offlineStates, emptyList(), store.shelf, store.query)
                    // The failure view builds its own LazyColumn for this section, and only when
                    // at least one deck matches.
                    if (stored.isNotEmpty()) LazyColumn { storedOnlySection(stored, onOpenDeck, onDeviceTitle) }
                }
                is DecksStore.LoadState.Loaded -> LibraryList(
                    store, state.decks, offlineStates, onOpenDeck, onOpenOthersDeck, onPresentOthersDeck,
                    storedOnly(graph, offlineStates, state.decks, store.shelf, store.query), onDeviceTitle,
                )
            }
        }
    }
}

/**
 * Lays out a loaded library. DeckLibrary.sections splits decks and shelf by the query. Each
 * section then adds a header item and one lazy item per entry, and the on-device section comes
 * last.
 */
@Composable
private fun LibraryList(
    store: DecksStore,
    decks: List<Deck>,
    offlineStates: Map<String, OfflineDeckState>,
    onOpenDeck: (String) -> Unit,
    onOpenOthersDeck: (ShelfCard) -> Unit,
    onPresentOthersDeck: (ShelfCard) -> Unit,
    stored: List<Deck>,
    onDeviceTitle: String,
) {
    val sections = DeckLibrary.sections(decks, store.shelf, store.query)
    // The empty views show only when both the sections and the on-device list are empty. A query
    // that matches only a stored copy still shows the list.
    if (sections.isEmpty && stored.isEmpty()) {
        // A blank query means the library itself is empty. Otherwise the message names the trimmed
        // query, so a search for "  talk " shows "talk".
        if (store.query.isBlank()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { DecksViewParts.emptyState() }
        } else {
            Column(
                Modifier.fillMaxSize().padding(Spacing.xl),
                verticalArrangement = Arrangement.spacedBy(Spacing.sm),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(stringResource(R.string.decks_no_matches_title), color = CueColors.ivory, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                Text(stringResource(R.string.decks_no_matches_body, store.query.trim()), color = CueColors.dim, fontSize = 15.sp)
            }
        }
        return
    }
    // newIds is read once and shared by all three sections.
    val newIds = store.newIds
    // One pin callback serves every section. The per-section lambdas below pass it only the item's
    // id.
    val togglePin: (String, Boolean) -> Unit = { id, pinned -> store.togglePin(id, pinned) }
    LazyColumn(Modifier.fillMaxSize()) {
        // The pinned section is gated on sections.showsPinnedSection, while the other two are
        // gated on their lists being non-empty.
        if (sections.showsPinnedSection) {
            item(content = DecksViewParts.pinnedHeader)
            val pinned = sections.pinned
            val row = DeckListLibraryItem(
                pinned, newIds,
                onOpenDeck = { item -> OpenOwnedDeck(onOpenDeck, item)() },
                onTogglePin = { item, pin -> togglePin(item.id, pin) },
                onOpenShared = { item -> OpenSharedCard(item, onOpenOthersDeck)() },
                onPresentShared = { item -> PresentSharedCard(onPresentOthersDeck, item)() },
                offlineStates = offlineStates,
            )
            // Keys carry a section prefix, so one id listed in two sections still gets two
            // distinct keys. LazyColumn throws on duplicate keys.
            items(
                pinned.size,
                key = ItemKeyLookup({ "pinned:" + (it as LibraryItem).id }, pinned),
                contentType = DeckListContentTypeAt(DeckListLibraryNoContentType, pinned),
            ) { index -> row(this, index) }
        }
        if (sections.owned.isNotEmpty()) {
            item(content = DecksViewParts.mineHeader)
            val owned = sections.owned
            val row = DeckListDeckItem(
                owned, newIds,
                onOpenDeck = { deck -> OpenDeck(onOpenDeck, deck)() },
                onTogglePin = { deck, pin -> togglePin(deck.id, pin) },
                offlineStates = offlineStates,
            )
            items(
                owned.size,
                key = ItemKeyLookup({ "mine:" + (it as Deck).id }, owned),
                contentType = DeckListContentTypeAt(DeckListDeckNoContentType, owned),
            ) { index -> row(this, index) }
        }
        // Shelf rows get their pin callback unwrapped, since ShelfItemContent is handed togglePin
        // itself.
        if (sections.shared.isNotEmpty()) {
            item(content = DecksViewParts.sharedHeader)
            val shared = sections.shared
            val row = ShelfItemContent(shared, newIds, onOpenOthersDeck, onPresentOthersDeck, togglePin, offlineStates)
            items(
                shared.size,
                key = ItemKeyLookupLate({ "shared:" + (it as ShelfCard).id }, shared),
                contentType = ItemContentLookup(NullContentType, shared),
            ) { index -> row(this, index) }
        }
        // The on-device section is appended last, after the shared shelf.
        if (stored.isNotEmpty()) storedOnlySection(stored, onOpenDeck, onDeviceTitle)
    }
}

/** "On this device": decks kept offline that neither list holds (e.g. gone from the server while offline). */
private fun LazyListScope.storedOnlySection(stored: List<Deck>, onOpenDeck: (String) -> Unit, title: String) {
    // The header key "on-device" has no colon, and every row key has one, so the header never
    // shares a key with a row.
    item(key = "on-device") { com.bellavan.cue.ui.SectionHeader(title = title) }
    val row = StoredOnlyItemContent(stored, onOpenDeck)
    items(
        stored.size,
        key = StoredOnlyItemKey({ "device:" + (it as Deck).id }, stored),
        contentType = StoredOnlyContentType(NullContentType, stored),
    ) { index -> with(row) { Content(index) } }
}

/**
 * Returns offline copies whose ids are in neither the loaded decks nor the shelf, sorted by id and
 * filtered by the query. Example: states {b: stored, a: stored, c: not stored} and a loaded deck a
 * leave only b, provided storedDeck(b) gives a deck that matches the query.
 */
private fun storedOnly(
    graph: AppGraph,
    states: Map<String, OfflineDeckState>,
    decks: List<Deck>,
    shelf: List<ShelfCard>,
    query: String,
): List<Deck> {
    val listed = DeckLibrary.allIds(decks, shelf)
    // Sorting the ids fixes the order whatever the map's iteration order. mapNotNull drops any id
    // for which storedDeck returns null.
    return states.filter { (id, state) -> state.isStored && id !in listed }.keys.sorted()
        .mapNotNull { graph.offlineStore.storedDeck(it) }
        .filter { DeckLibrary.matches(it, query) }
}

/** Whether deck [id] has a local offline copy. */
internal fun deckListKept(offlineStates: Map<String, Any>, id: String): Boolean =
    (offlineStates[id] as? OfflineDeckState)?.isStored == true

/** One owned deck: title, kind and status, the "new" mark, the offline mark, and its pin toggle. */
@Composable
fun DeckRow(
    deck: Deck,
    isNew: Boolean,
    kept: Boolean,
    onOpen: () -> Unit,
    onTogglePin: () -> Unit,
) {
    // An empty title shows the untitled text, and the subtitle slot holds the status badge. No
    // present action is passed, so owned rows never show a Present button.
    LibraryRow(
        title = deck.title.ifEmpty { stringResource(R.string.picker_untitled) },
        subtitle = { StatusBadge(deck.status) },
        isNew = isNew,
        kept = kept,
        pinned = deck.isPinned,
        onOpen = onOpen,
        onTogglePin = onTogglePin,
    )
}

/** One shelf card: title, who shared it, freshness, and Present where the card may be presented. */
@Composable
fun ShelfRow(
    card: ShelfCard,
    isNew: Boolean,
    kept: Boolean,
    onOpen: () -> Unit,
    onPresent: () -> Unit,
    onTogglePin: () -> Unit,
) {
    // Present shows only when card.offersPresent is true. The optional badge text follows the
    // subtitle in the prompt colour.
    LibraryRow(
        title = card.title.ifEmpty { stringResource(R.string.picker_untitled) },
        subtitle = {
            Text(card.subtitle.resolve(), color = CueColors.dim, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            card.badgeText?.let { Text(it.resolve(), color = CueColors.prompt, fontSize = 12.sp) }
        },
        isNew = isNew,
        kept = kept,
        pinned = card.isPinned,
        onOpen = onOpen,
        onTogglePin = onTogglePin,
        present = if (card.offersPresent) onPresent else null,
    )
}

/**
 * The shared row body. The left column opens the entry. The optional Present button and the star
 * toggle sit to its right as separate tap targets.
 */
@Composable
private fun LibraryRow(
    title: String,
    subtitle: @Composable () -> Unit,
    isNew: Boolean,
    kept: Boolean,
    pinned: Boolean,
    onOpen: () -> Unit,
    onTogglePin: () -> Unit,
    present: (() -> Unit)? = null,
) {
    // When the row is not new, its fill has alpha 0, so it adds no colour over cardSurface. When
    // new, a 12% prompt tint marks it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Spacing.lg, vertical = Spacing.xs)
            .cardSurface(12.dp)
            .background(if (isNew) CueColors.prompt.copy(alpha = 0.12f) else CueColors.stage.copy(alpha = 0f), RoundedCornerShape(12.dp))
            .padding(start = Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the tappable column all width not taken by Present and the star.
        // Clipping before the click keeps the tap area inside the 12dp corners.
        Column(
            Modifier.weight(1f).clip(RoundedCornerShape(12.dp)).clickableNoRipple(onOpen).padding(vertical = Spacing.md),
            verticalArrangement = Arrangement.spacedBy(Spacing.xs),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                // weight(1f, fill = false) lets a long title shrink and ellipsize while the "new"
                // mark and the check keep their space. A short title takes only its own width.
                Text(title, color = CueColors.ivory, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
                if (isNew) Text(stringResource(R.string.decks_badge_new), color = CueColors.prompt, fontSize = 12.sp)
                // The check marks a deck that has a local offline copy, as passed in through kept.
                if (kept) CheckIcon(size = 14.dp, tint = CueColors.dim)
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) { subtitle() }
        }
        if (present != null) {
            val label = stringResource(R.string.shelf_present)
            TextButton(onClick = present) { Text(label, color = CueColors.prompt) }
        }
        // The star is a text glyph, so iconButtonLabel names it for screen readers as pin or
        // unpin, matching its current state.
        Text(
            text = if (pinned) "★" else "☆",
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .clickableNoRipple(onTogglePin)
                .iconButtonLabel(stringResource(if (pinned) R.string.decks_unpin else R.string.decks_pin))
                .padding(Spacing.md),
            color = if (pinned) CueColors.prompt else CueColors.faint,
            fontSize = 20.sp,
        )
    }
}

@Composable
private fun LibraryTopBar(onOpenSettings: () -> Unit, onNewDeck: () -> Unit, onScan: () -> Unit, onOpenScreens: () -> Unit) {
    val tint = CueColors.ivory
    Row(
        Modifier.fillMaxWidth().padding(horizontal = Spacing.md, vertical = Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(stringResource(R.string.app_name), color = CueColors.ivory, fontSize = 24.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f).padding(start = Spacing.sm))
        // All four buttons share one ivory tint, and each gets its spoken name from a string
        // resource.
        DeckIconButton(onClick = onScan, contentDescription = stringResource(R.string.scan_title), icon = { QrIcon(tint = tint) })
        DeckIconButton(onClick = onOpenScreens, contentDescription = stringResource(R.string.screens_title), icon = { TvIcon(tint = tint) })
        DeckIconButton(onClick = onNewDeck, contentDescription = stringResource(R.string.author_new_deck_title), icon = { PlusIcon(tint = tint) })
        DeckIconButton(onClick = onOpenSettings, contentDescription = stringResource(R.string.settings_title), icon = { GearIcon(tint = tint) })
    }
}

/** An app update: offered ("tap to update" starts the download), then ready ("tap to install"). */
@Composable
private fun UpdateBanner(graph: AppGraph) {
    val manager = graph.updateManager
    val available by manager.available.collectAsState()
    val dismissed by manager.dismissedVersionCode.collectAsState()
    val download by manager.downloadState.collectAsState()
    // The install flow is remembered for the composition, so the ready file can be handed to it
    // when the banner is tapped.
    val install = rememberUpdateInstallFlow(manager)
    val ready = download as? UpdateDownloadState.Ready
    // A ready download takes precedence over an offer. An offer is hidden when its versionCode
    // equals the dismissed one, and with neither the function returns before emitting anything.
    // Example: offer 42, dismissed 42, no download gives no banner. If a Ready download exists,
    // the banner shows anyway.
    val info = ready?.info ?: available?.takeIf { it.versionCode != dismissed } ?: return
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = Spacing.lg, vertical = Spacing.xs)
            .cardSurface(12.dp)
            .clickableNoRipple { if (ready != null) install.install(ready.info, ready.file) else manager.startDownload(info) }
            .padding(Spacing.md),
    ) {
        // Both texts take info.versionName. Which of the two shows depends only on whether a
        // download is ready.
        Text(
            stringResource(if (ready != null) R.string.decks_update_ready else R.string.decks_update_available, info.versionName),
            color = CueColors.ivory, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
        )
        Text(
            stringResource(if (ready != null) R.string.decks_update_tap_to_install else R.string.decks_update_tap_to_update),
            color = CueColors.dim, fontSize = 13.sp,
        )
    }
}

/**
 * After a live library load ([loaded]), brings the offline copies up to date: the pinned decks, every owned deck and
 * the recently opened ones.
 */
internal suspend fun runOfflineSync(graph: AppGraph, store: DecksStore, loaded: Boolean) {
    // Nothing syncs unless the caller reports that a live load happened.
    if (!loaded) return
    // Owned ids come from the current state. If that is no longer Loaded, orEmpty makes the list
    // empty and sync is called with no owned ids.
    val owned = (store.state as? DecksStore.LoadState.Loaded)?.decks.orEmpty().map { it.id }
    graph.offlineStore.sync(owned)
}
