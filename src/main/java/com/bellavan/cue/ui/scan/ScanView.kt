/*
 * Runs a scan-to-present flow in one Compose sheet. A single `phase` state in ScanView chooses one
 * of four screens: the camera scanner, the deck picker, a claiming spinner or an error screen. A
 * cast scan moves to Picking with its nonce. Picking an owned deck goes through `claim` and
 * ScreensApi, and picking a shared shelf deck goes through `claimShared` and GranteeScreenStart;
 * success hands off to `onPresent`. Other scan results go straight to the caller's callbacks
 * without touching the phase. The picker loads its own data into a private DecksLoad state, and
 * the picker and error screens share ScanScaffold's title bar and close chip.
 */
package com.bellavan.cue.ui.scan

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavan.cue.R
import com.bellavan.cue.core.CueApi
import com.bellavan.cue.core.CueApiException
import com.bellavan.cue.core.CueScanResult
import com.bellavan.cue.core.Deck
import com.bellavan.cue.core.DecksResponse
import com.bellavan.cue.core.UiText
import com.bellavan.cue.core.UserFacingError
import com.bellavan.cue.ui.ChevronRightIcon
import com.bellavan.cue.ui.LocalAppGraph
import com.bellavan.cue.ui.TriangleAlertIcon
import com.bellavan.cue.ui.XIcon
import com.bellavan.cue.ui.clickableNoRipple
import com.bellavan.cue.ui.iconButtonLabel
import com.bellavan.cue.ui.decks.ShelfCard
import com.bellavan.cue.ui.decks.ShelfResponse
import com.bellavan.cue.ui.present.GranteePresentErrors
import com.bellavan.cue.ui.present.GranteeScreenStart
import com.bellavan.cue.ui.present.PresentSource
import com.bellavan.cue.ui.present.ScreensApi
import com.bellavan.cue.ui.present.claimErrorText
import com.bellavan.cue.ui.theme.CueColors
import com.bellavan.cue.ui.theme.Spacing
import com.bellavan.cue.ui.theme.StatusBadge
import com.bellavan.cue.ui.theme.cardSurface
import kotlinx.coroutines.launch
import okhttp3.HttpUrl
import kotlin.coroutines.cancellation.CancellationException

/**
 * Scanner phases: the camera, the deck picker for a scanned nonce, a claim in
 * flight, or a failed claim with its message.
 */
sealed interface ScanPhase {
    data object Scanning : ScanPhase
    /**
     * The nonce comes from a cast scan or from a non-empty presetNonce, and every claim made from
     * this picker sends it.
     */
    data class Picking(val nonce: String) : ScanPhase
    /**
     * Also kept after a successful claim, so the spinner stays up while `onPresent` takes the user
     * elsewhere.
     */
    data object Claiming : ScanPhase
    /**
     * Holds a UiText rather than a string; ScanView resolves it only when rendering the error
     * screen.
     */
    data class Error(val message: UiText) : ScanPhase
}

/** What the deck picker shows. */
private sealed interface DecksLoad {
    data object Loading : DecksLoad
    data class Failed(val message: UiText) : DecksLoad
    /**
     * `decks` holds only the decks `admits` accepted. `shared` is empty when no `onPickShared` was
     * given or the shelf load failed.
     */
    data class Loaded(val decks: List<Deck>, val shared: List<ShelfCard>) : DecksLoad
}

/**
 * The scanner + picker sheet. A non-empty [presetNonce] skips the camera and
 * opens the picker for that nonce. [onPresent] runs after a pick claims the
 * screen, with the deck id, the room id and whether the deck was shared.
 */
@Composable
fun ScanView(
    onClose: () -> Unit,
    onPresent: (deckId: String, roomId: String?, shared: Boolean) -> Unit,
    onViewDeck: (deckId: String, resolved: HttpUrl) -> Unit,
    onJoinLive: (deckId: String, roomId: String, shareKey: String?) -> Unit,
    onAddScreen: (code: String) -> Unit = {},
    presetNonce: String? = null,
) {
    // The app graph from the composition local supplies the origin handed to the scanner, and the
    // CueApi used by every claim and deck load here.
    val containerApp = LocalAppGraph.current
    val scope = rememberCoroutineScope()
    val appOrigin = containerApp.appConfig.appOrigin
    // Remembered without a key, so the wrapper is built once around the CueApi present at first
    // composition.
    val api = remember { ScreensApi(containerApp.api) }
    // The remember has no key, so a later change to `presetNonce` does not reset the phase. A null
    // or empty preset starts on the camera; any other value opens the picker directly.
    var phase by remember {
        mutableStateOf<ScanPhase>(
            presetNonce?.takeIf { it.isNotEmpty() }?.let { ScanPhase.Picking(it) } ?: ScanPhase.Scanning,
        )
    }

    // Claims the screen for an owned deck; on success the phase stays Claiming.
    fun claim(nonce: String, deck: Deck) {
        // Switching to Claiming first removes the picker from composition, so no second pick can
        // start while this claim runs.
        phase = ScanPhase.Claiming
        // The coroutine belongs to the composable's remembered scope, so it is cancelled if
        // ScanView leaves composition.
        scope.launch {
            try {
                val claimed = api.screensClaim(nonce, deck.id, null)
                val roomId = claimed.roomId
                // A successful response with a null or empty room id is still treated as a failure
                // and shown as `scan_claim_no_room`.
                if (!roomId.isNullOrEmpty()) {
                    onPresent(deck.id, roomId, false)
                } else {
                    phase = ScanPhase.Error(UiText.Res(R.string.scan_claim_no_room))
                }
            } catch (e: CueApiException) {
                // API failures are turned into text by claimErrorText from the HTTP status, the
                // server's message and the error code.
                phase = ScanPhase.Error(
                    claimErrorText(
                        status = e.status,
                        serverMessage = e.serverMessage,
                        code = e.code,
                    ),
                )
            } catch (e: Exception) {
                // Any other exception is passed to UserFacingError.message, with
                // `scan_claim_failed` as the fallback text.
                phase = ScanPhase.Error(UserFacingError.message(e, UiText.Res(R.string.scan_claim_failed)))
            }
        }
    }

    // Claims the screen for a shelf deck shared with the user.
    fun claimShared(nonce: String, row: ShelfCard) {
        phase = ScanPhase.Claiming
        scope.launch {
            // The phase is set from the outcome, and a new GranteeScreenStart is made for each
            // shared claim. Only the Started branch leaves the phase at Claiming.
            phase = when (val outcome = GranteeScreenStart(containerApp.api).claim(nonce, row.id)) {
                is GranteeScreenStart.Outcome.Started -> {
                    // The room id comes from the outcome, and `shared` is true, unlike the
                    // owned-deck path.
                    onPresent(row.id, outcome.roomId, true)
                    ScanPhase.Claiming
                }
                is GranteeScreenStart.Outcome.StartRefused ->
                    ScanPhase.Error(UiText.Res(GranteePresentErrors.messageRes(outcome.error)))
                is GranteeScreenStart.Outcome.ScreenRefused -> {
                    // The refusal may not be an API exception; in that case the generic
                    // `grantee_screen_failed` text is shown.
                    val refusal = outcome.error as? CueApiException
                    ScanPhase.Error(
                        when {
                            refusal == null -> UiText.Res(R.string.grantee_screen_failed)
                            // Only a 403 whose code is not "needs_pro" gets the forbidden text. A
                            // 403 with "needs_pro", or any other status such as 500, goes through
                            // claimErrorText.
                            refusal.status == 403 && refusal.code != "needs_pro" ->
                                UiText.Res(R.string.grantee_screen_forbidden)
                            else -> claimErrorText(refusal.status, refusal.serverMessage, refusal.code)
                        },
                    )
                }
            }
        }
    }

    // `current` captures this phase, so the picker's lambdas keep the nonce they were built with.
    // Cancelling the picker always returns to the camera, even when a preset nonce opened it.
    when (val current = phase) {
        is ScanPhase.Scanning -> CueScannerView(
            appOrigin = appOrigin,
            onResult = { result ->
                when (result) {
                    // A cast code opens the picker for its nonce; the other
                    // codes are handed to the caller.
                    is CueScanResult.Cast -> phase = ScanPhase.Picking(result.nonce)
                    is CueScanResult.View -> onViewDeck(result.deckId, result.url)
                    is CueScanResult.Live ->
                        onJoinLive(result.deckId, result.roomId, result.shareKey)
                    is CueScanResult.AddScreen -> onAddScreen(result.code)
                    else -> Unit
                }
            },
            onClose = onClose,
        )
        is ScanPhase.Picking -> DeckPickerScreen(
            api = containerApp.api,
            onPick = { deck -> claim(current.nonce, deck) },
            onCancel = { phase = ScanPhase.Scanning },
            onPickShared = { row -> claimShared(current.nonce, row) },
        )
        is ScanPhase.Claiming -> ClaimingScreen()
        is ScanPhase.Error -> ScanErrorScreen(
            message = current.message.resolve(),
            onScanAgain = { phase = ScanPhase.Scanning },
            onClose = onClose,
        )
    }
}

/** Shelf rows that offer presenting, minus decks the user already owns. */
fun presentableShared(shelf: List<ShelfCard>, owned: List<Deck>): List<ShelfCard> {
    // Owned ids go into a set so that each shelf card costs one lookup.
    val ownedIds = owned.map(Deck::id).toSet()
    // With shelf cards a (offers present), b (does not) and c (offers present), and an owned deck
    // a, only c is returned.
    return shelf.filter { it.offersPresent && it.id !in ownedIds }
}

/**
 * The deck picker: loads `/api/decks`, keeps the decks [admits] accepts and
 * lists one row per deck. With [onPickShared] set, presentable shelf decks
 * are listed below the owned ones. [emptyText] is shown when nothing is
 * listed; [onCancel] closes the picker.
 */
@Composable
fun DeckPickerScreen(
    api: CueApi,
    onPick: (Deck) -> Unit,
    onCancel: () -> Unit,
    admits: (Deck) -> Boolean = { PresentSource.castAdmits(it.kind, it.status.lowercase() == "published") },
    emptyText: String = stringResource(R.string.scan_picker_empty),
    onPickShared: ((ShelfCard) -> Unit)? = null,
) {
    // Starts as Loading, so the spinner shows until the effect below assigns a result.
    var loaded by remember { mutableStateOf<DecksLoad>(DecksLoad.Loading) }
    // Keyed on Unit, so the load runs once each time the picker enters composition. A
    // recomposition or a new `api`, `admits` or `onPickShared` value does not reload it.
    LaunchedEffect(Unit) {
        loaded = try {
            val decoded = api.get<DecksResponse>("/api/decks", CueApi.Timeouts.Patient)
            // `admits` filters only the owned list that is shown. The shared filter below is given
            // the unfiltered `decoded.decks`, so a shelf card is hidden whenever the user owns
            // that deck, even if `admits` rejected the owned copy.
            val decks = decoded.decks.filter(admits)
            // A failed shelf load only empties the shared section; it never
            // fails the owned list.
            val shared: List<ShelfCard> = if (onPickShared == null) {
                emptyList()
            } else {
                try {
                    presentableShared(
                        shelf = api.get<ShelfResponse>("/api/shelf", CueApi.Timeouts.Patient).cards,
                        owned = decoded.decks,
                    )
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so that leaving composition stops the effect
                    // instead of being recorded as an empty shelf.
                    throw e
                } catch (e: Exception) {
                    emptyList()
                }
            }
            DecksLoad.Loaded(decks, shared)
        } catch (e: Exception) {
            // Any failure of the owned-deck request becomes Failed, with `scan_decks_load_failed`
            // as the fallback text.
            DecksLoad.Failed(UserFacingError.message(e, UiText.Res(R.string.scan_decks_load_failed)))
        }
    }

    // The picker's close chip calls `onCancel`, not the sheet's close, so in ScanView it leads
    // back to the camera.
    ScanScaffold(title = stringResource(R.string.scan_pick_a_deck), onClose = onCancel) {
        when (val s = loaded) {
            DecksLoad.Loading -> CenterBox {
                CircularProgressIndicator(color = CueColors.dim, modifier = Modifier.size(22.dp))
            }
            is DecksLoad.Failed -> CenterBox {
                Text(
                    s.message.resolve(),
                    modifier = Modifier.padding(Spacing.xl),
                    color = CueColors.dim,
                    fontSize = 15.sp,
                )
            }
            is DecksLoad.Loaded -> if (s.decks.isEmpty() && s.shared.isEmpty()) CenterBox {
                Text(
                    emptyText,
                    modifier = Modifier.padding(Spacing.xl),
                    color = CueColors.dim,
                    fontSize = 15.sp,
                )
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(Spacing.lg),
                    verticalArrangement = Arrangement.spacedBy(Spacing.md),
                ) {
                    // Owned rows are keyed by deck id, while shared rows use a "shared-" prefix
                    // and the header has its own fixed key, so no keys collide across the two
                    // sections.
                    items(s.decks, key = { it.id }) { deck ->
                        DeckPickRow(deck) { onPick(deck) }
                    }
                    // The null check also smart-casts `onPickShared` for the row's click handler;
                    // the header shows only when there is at least one shared row.
                    if (s.shared.isNotEmpty() && onPickShared != null) {
                        item(key = "shared-header") {
                            Text(
                                stringResource(R.string.picker_shared_with_you),
                                color = CueColors.dim,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.SemiBold,
                                letterSpacing = 0.8.sp,
                            )
                        }
                        items(s.shared, key = { "shared-${it.id}" }) { row ->
                            SharedPickRow(row) { onPickShared(row) }
                        }
                    }
                }
            }
        }
    }
}

/** One shelf row in the shared section: title + sharer line. */
@Composable
internal fun SharedPickRow(row: ShelfCard, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .cardSurface()
            .clickableNoRipple(onClick)
            .padding(Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted column takes the width left over after the chevron, so long titles wrap or
        // ellipsize and never push the chevron off the row.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(Spacing.xs)) {
            // An empty title falls back to the `picker_untitled` string.
            Text(
                if (row.title.isEmpty()) stringResource(R.string.picker_untitled) else row.title,
                color = CueColors.ivory,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // An empty sender email shows the generic "shared with you" line; otherwise the email
            // is formatted into `picker_shared_by`.
            Text(
                if (row.senderEmail.isEmpty()) stringResource(R.string.picker_shared_with_you)
                else stringResource(R.string.picker_shared_by, row.senderEmail),
                color = CueColors.dim,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(Spacing.sm))
        ChevronRightIcon(size = 14.dp, tint = CueColors.faint)
    }
}

/** One picker row: title + read-only status badge, tappable into the claim. */
@Composable
internal fun DeckPickRow(deck: Deck, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .cardSurface()
            .clickableNoRipple(onClick)
            .padding(Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(Spacing.xs)) {
            Text(
                deck.title,
                color = CueColors.ivory,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
            ) {
                // The badge gets the status exactly as stored. The rehearsal check below compares
                // it lowercased, so "Published" in any letter case counts as published.
                StatusBadge(deck.status)
                // Unpublished decks are marked as a rehearsal.
                if (deck.status.lowercase() != "published") {
                    Text(
                        stringResource(R.string.scan_rehearsal),
                        color = CueColors.dim,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
        Spacer(Modifier.width(Spacing.sm))
        ChevronRightIcon(size = 14.dp, tint = CueColors.faint)
    }
}

/** Full-screen progress while a claim is in flight. */
@Composable
private fun ClaimingScreen() {
    // This screen has no close or back control, so it leaves only when the claim's outcome changes
    // the phase or `onPresent` takes the user elsewhere.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(CueColors.house),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(Spacing.md),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CircularProgressIndicator(color = CueColors.prompt)
            Text(stringResource(R.string.scan_claiming), color = CueColors.dim, fontSize = 15.sp)
        }
    }
}

/**
 * The full-screen error state with "Scan again" (returns to the scanner) and
 * close (dismisses).
 */
@Composable
private fun ScanErrorScreen(message: String, onScanAgain: () -> Unit, onClose: () -> Unit) {
    // The error screen's title bar shows the scanner title, and its close chip dismisses the whole
    // sheet through `onClose`.
    ScanScaffold(title = stringResource(R.string.scan_title), onClose = onClose) {
        Box(Modifier.fillMaxSize().padding(Spacing.xl), contentAlignment = Alignment.Center) {
            Column(
                verticalArrangement = Arrangement.spacedBy(Spacing.md),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                TriangleAlertIcon(size = 42.dp, tint = CueColors.faint)
                Text(
                    stringResource(R.string.scan_claim_failed_title),
                    color = CueColors.ivory,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(message, color = CueColors.dim, fontSize = 15.sp)
                // In ScanView this sets the phase back to Scanning, which shows the camera again
                // and drops the failed nonce.
                OutlinedButton(onClick = onScanAgain) {
                    Text(stringResource(R.string.scan_again), color = CueColors.ivory)
                }
            }
        }
    }
}

/**
 * The shared full-screen chrome for the picker/error states: a title bar
 * (title + close chip) over a body slot.
 */
@Composable
private fun ScanScaffold(title: String, onClose: () -> Unit, content: @Composable () -> Unit) {
    // Fills the whole sheet with the house background, so the screen behind does not show through
    // the picker and error states.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(CueColors.house),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(Spacing.lg),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                title,
                color = CueColors.ivory,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            // Round close chip.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(CueColors.stage)
                    .clickableNoRipple(onClose)
                    .iconButtonLabel(stringResource(R.string.common_close)),
                contentAlignment = Alignment.Center,
            ) {
                XIcon(size = 18.dp, tint = CueColors.ivory)
            }
        }
        // The weight gives the body all the height below the title bar, so fill-size children such
        // as CenterBox and the LazyColumn are sized to that remaining area.
        Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            content()
        }
    }
}

/**
 * Fills its parent and centers one child; the picker uses it for the loading, failed and empty
 * states.
 */
@Composable
private fun CenterBox(content: @Composable () -> Unit) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { content() }
}
