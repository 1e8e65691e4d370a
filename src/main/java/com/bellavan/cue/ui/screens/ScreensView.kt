/*
 * Compose screens for a fleet of display screens: a list of owned and shared screens, adding one
 * by pairing code and then naming it, a detail view with actions, bookings, idle loop, openness
 * and people, an idle deck picker and a cast picker. Every screen reads and writes through the
 * ScreenFleetModel it is given, and the model's Loading, Failed or Loaded state decides what is
 * drawn. Pure helpers in ScreenFleet and ScreenPolicy turn each ScreenMineItem into text lines,
 * status dots and the set of allowed actions. ScreensFrame supplies the back row and scrolling for
 * each screen, and the per-screen views reach their row through WithScreen. Adding a screen steps
 * through AddPhase values, from none to Claiming, then Naming or Failed, then Done.
 */
package com.bellavan.cue.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavan.cue.R
import com.bellavan.cue.core.CueApi
import com.bellavan.cue.core.Deck
import com.bellavan.cue.core.UiText
import com.bellavan.cue.ui.ChevronLeftIcon
import com.bellavan.cue.ui.LocalAppGraph
import com.bellavan.cue.ui.SectionHeader
import com.bellavan.cue.ui.decks.ShelfCard
import com.bellavan.cue.ui.decks.ShelfResponse
import com.bellavan.cue.ui.present.ScreenMineItem
import com.bellavan.cue.ui.present.ScreenPicker
import com.bellavan.cue.ui.present.ScreensMineState
import com.bellavan.cue.ui.theme.CueColors
import com.bellavan.cue.ui.theme.Spacing
import kotlinx.coroutines.launch

// ── frame ────────────────────────────────────────────────────────────────────────────────────

@Composable
private fun ScreensFrame(title: String, onBack: () -> Unit, content: @Composable () -> Unit) {
    // The header row sits outside the scrolling column, so the back button stays in place while
    // the body scrolls.
    Column(Modifier.fillMaxSize().background(CueColors.house)) {
        Row(Modifier.fillMaxWidth().padding(Spacing.sm), verticalAlignment = Alignment.CenterVertically) {
            // The back target is a 44dp square, so the tap area is larger than the chevron drawn
            // inside it.
            Box(Modifier.size(44.dp).clickable(onClick = onBack), contentAlignment = Alignment.Center) { ChevronLeftIcon() }
            Text(title, color = CueColors.ivory, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        }
        // Callers emit plain children into this scrolling Column, so long lists scroll without
        // needing a container of their own.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) { content() }
    }
}

/**
 * A padded paragraph of body text, dim by default; callers pass another colour for titles, errors
 * and notes.
 */
@Composable
private fun Line(text: String, color: androidx.compose.ui.graphics.Color = CueColors.dim) =
    Text(text, color = color, fontSize = 14.sp, modifier = Modifier.padding(horizontal = Spacing.lg, vertical = Spacing.xs))

/**
 * A full-width tappable text row; when `enabled` is false the text turns faint and
 * `clickable(enabled = false)` ignores taps, which is how callers block actions while the model is
 * busy.
 */
@Composable
private fun ActionRow(title: String, onClick: () -> Unit, enabled: Boolean = true) =
    Text(
        title,
        color = if (enabled) CueColors.prompt else CueColors.faint,
        fontSize = 15.sp,
        modifier = Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = Spacing.lg, vertical = Spacing.md),
    )

/** The fleet's row for [screenId] once loaded, or a progress / failure / not-in-list state. */
@Composable
private fun WithScreen(model: ScreenFleetModel, screenId: String, content: @Composable (ScreenMineItem) -> Unit) {
    // Loads only when the model holds no list yet, so a detail opened from the list reuses the
    // response already loaded; keyed on Unit, it runs once each time this enters composition.
    LaunchedEffect(Unit) { if (model.mine == null) model.load() }
    when (val state = model.state) {
        is ScreensMineState.Loading -> Box(Modifier.fillMaxWidth().padding(Spacing.xl), contentAlignment = Alignment.Center) {
            ScreensViewParts.progressIndicator()
        }
        is ScreensMineState.Failed -> Line(state.text.resolve(), CueColors.tally)
        is ScreensMineState.Loaded -> {
            // `find` looks up `screenId` in the loaded response; when it returns null, a
            // not-in-list line is shown in place of the content.
            val item = ScreenFleet.find(state.response, screenId)
            if (item == null) Line(stringResource(R.string.screens_not_in_list)) else content(item)
        }
    }
}

// ── list ─────────────────────────────────────────────────────────────────────────────────────

@Composable
fun ScreensScreen(model: ScreenFleetModel, onBack: () -> Unit, onOpenScreen: (String) -> Unit, onScan: () -> Unit) {
    // Unlike WithScreen, the list always reloads when it enters composition, whether or not a
    // response is already held.
    LaunchedEffect(Unit) { model.load() }
    ScreensFrame(stringResource(R.string.screens_title), onBack) {
        when (val state = model.state) {
            is ScreensMineState.Loading -> Box(Modifier.fillMaxWidth().padding(Spacing.xl), contentAlignment = Alignment.Center) {
                ScreensViewParts.progressIndicator()
            }
            is ScreensMineState.Failed -> {
                // On failure, a fixed title comes first, then the model's own reason, then a retry
                // button that calls `reload`.
                Line(stringResource(R.string.screens_load_failed), CueColors.ivory)
                Line(state.text.resolve())
                TextButton(onClick = { model.reload() }, content = ScreensViewParts.retryText)
            }
            is ScreensMineState.Loaded -> {
                val r = state.response
                // The empty message appears only when both groups are empty, and each section
                // header appears only for a non-empty group, so a list holding only shared screens
                // shows the shared section alone.
                if (r.screens.isEmpty() && r.shared.isEmpty()) {
                    Line(stringResource(R.string.screens_empty_title), CueColors.ivory)
                    Line(stringResource(R.string.screens_empty_body))
                }
                if (r.screens.isNotEmpty()) ScreenRows(stringResource(R.string.screens_section_mine), r.screens, onOpenScreen)
                if (r.shared.isNotEmpty()) ScreenRows(stringResource(R.string.screens_section_shared), r.shared, onOpenScreen)
            }
        }
        // Placed after the `when`, so the scan button shows in every state, including loading and
        // failure.
        TextButton(onClick = onScan, modifier = Modifier.padding(Spacing.sm), content = ScreensViewParts.scanScreenText)
    }
}

@Composable
private fun ScreenRows(title: String, items: List<ScreenMineItem>, onOpenScreen: (String) -> Unit) {
    SectionHeader(title)
    // One timestamp, in milliseconds as a Double, is taken per composition and passed to every
    // helper, so all rows judge their status against the same instant; it does not advance until
    // the next recomposition.
    val now = System.currentTimeMillis().toDouble()
    // One name is returned per item, in the same order, which is why `names[i]` below is paired
    // with `items[i]`.
    val names = ScreenFleet.disambiguatedNames(items)
    items.forEachIndexed { i, item ->
        Row(
            Modifier.fillMaxWidth().clickable { onOpenScreen(item.screenId) }.padding(horizontal = Spacing.lg, vertical = Spacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Online maps to green and InUse to the tally colour; every other dot value falls
            // through to faint.
            val dot = when (ScreenFleet.dot(item, now)) {
                ScreenPicker.Dot.Online -> CueColors.okGreen
                ScreenPicker.Dot.InUse -> CueColors.tally
                else -> CueColors.faint
            }
            Box(Modifier.size(8.dp).background(dot, CircleShape))
            Spacer(Modifier.size(Spacing.md))
            Column(Modifier.weight(1f)) {
                // The subtitle below prefers the showing line and falls back to the status line;
                // when both are null, no subtitle is drawn.
                Text(names[i].resolve(), color = CueColors.ivory, fontSize = 16.sp)
                (ScreenFleet.showingLine(item, now) ?: ScreenFleet.statusLine(item, now))?.let {
                    Text(it.resolve(), color = CueColors.dim, fontSize = 13.sp)
                }
            }
            // The pill is optional, and its `label` is a string resource id resolved here.
            ScreenFleet.pill(item, now)?.let { Text(stringResource(it.label), color = CueColors.dim, fontSize = 12.sp) }
        }
    }
}

// ── add by code ──────────────────────────────────────────────────────────────────────────────

@Composable
fun AddScreenScreen(model: ScreenFleetModel, onClose: () -> Unit, onAdded: (String) -> Unit) {
    // The claim coroutine runs in this scope, so it is cancelled if the screen leaves composition.
    val scope = rememberCoroutineScope()
    // The field starts from a code handed over by the model, or is empty when there is none.
    var code by remember { mutableStateOf(model.pendingOwnCode.orEmpty()) }
    // A null phase means the code form is showing; every other phase replaces the form.
    var phase by remember { mutableStateOf<AddPhase?>(null) }
    // Sets Claiming, clears `pendingOwnCode` so the same handed-over code is not claimed again on
    // a later visit, then owns the trimmed code. Success moves to Naming with the claim's
    // displayName, or empty text, as the starting name. Failure shows a Refusal's own text, and
    // any other exception shows a generic failure string.
    fun claim() {
        phase = AddPhase.Claiming
        model.pendingOwnCode = null
        scope.launch {
            phase = model.own(code.trim()).fold(
                onSuccess = { AddPhase.Naming(it.screenId, it.displayName.orEmpty()) },
                onFailure = { AddPhase.Failed((it as? ScreenFleetModel.Refusal)?.text ?: UiText.Res(R.string.screens_own_failed)) },
            )
        }
    }
    // A code handed over by a link or a scan is claimed at once.
    LaunchedEffect(Unit) { if (code.isNotBlank()) claim() }
    // Closing from any phase leaves through `onClose`; the remembered phase and code go with the
    // composition.
    ScreensFrame(stringResource(R.string.screens_add_title), onClose) {
        Column(Modifier.padding(Spacing.lg), verticalArrangement = Arrangement.spacedBy(Spacing.md)) {
            when (val p = phase) {
                null -> {
                    // The trim happens in `claim`, so a pasted " AB12 " is sent as "AB12".
                    OutlinedTextField(code, { code = it }, label = { Text(stringResource(R.string.screens_pairing_code)) }, singleLine = true)
                    Text(stringResource(R.string.screens_no_code), color = CueColors.dim, fontSize = 13.sp)
                    // A blank code does nothing here, so no claim starts with empty input.
                    Button(onClick = { if (code.isNotBlank()) claim() }) { Text(stringResource(R.string.screens_add)) }
                }
                is AddPhase.Claiming -> Row(horizontalArrangement = Arrangement.spacedBy(Spacing.md), verticalAlignment = Alignment.CenterVertically) {
                    // `claimingProgress` emits its indicator and text without a layout of its own,
                    // so this Row places them side by side.
                    ScreensViewParts.claimingProgress()
                }
                is AddPhase.Naming -> NameForm(model, p, onDone = { phase = it })
                is AddPhase.Done -> {
                    // The Done phase shows the saved name and, when the name was flagged as a
                    // duplicate, a hint below it.
                    Text(stringResource(R.string.screens_add_done_title), color = CueColors.ivory, fontSize = 18.sp)
                    Text(p.name, color = CueColors.ivory)
                    p.hint?.let { Text(it.resolve(), color = CueColors.dim, fontSize = 13.sp) }
                    // Opening the new screen hands its id to the caller; navigation happens there.
                    TextButton(onClick = { onAdded(p.screenId) }, content = ScreensViewParts.openThisScreenText)
                }
                is AddPhase.Failed -> {
                    Text(stringResource(R.string.screens_add_failed_title), color = CueColors.ivory, fontSize = 18.sp)
                    Text(p.message.resolve(), color = CueColors.tally)
                    // Retry returns to the code form; the typed code is kept because `code` is
                    // remembered apart from `phase`.
                    TextButton(onClick = { phase = null }, content = ScreensViewParts.retryText)
                    // Close leaves the add flow without retrying.
                    TextButton(onClick = onClose, content = ScreensViewParts.closeText)
                }
            }
        }
    }
}

/**
 * Naming form: a blank name is refused locally with a hint and no call is made. Otherwise `rename`
 * reports back through its callback. Saved moves the parent to Done using the returned
 * displayName, not the typed text, and adds a duplicate hint when flagged. Failed keeps the form
 * open with the message, so the user can try again.
 */
@Composable
private fun NameForm(model: ScreenFleetModel, naming: AddPhase.Naming, onDone: (AddPhase) -> Unit) {
    // Seeded from the name carried by the Naming phase, so a name from the claim is pre-filled.
    var name by remember { mutableStateOf(naming.name) }
    // Any error stays visible until the next save attempt replaces it.
    var error by remember { mutableStateOf<UiText?>(null) }
    Text(stringResource(R.string.screens_add_done_body), color = CueColors.dim, fontSize = 14.sp)
    Text(stringResource(R.string.screens_name_this_screen), color = CueColors.ivory, fontSize = 16.sp)
    OutlinedTextField(name, { name = it }, label = { Text(stringResource(R.string.screens_name)) }, singleLine = true)
    error?.let { Text(it.resolve(), color = CueColors.tally, fontSize = 13.sp) }
    // The blank check uses `isBlank`, so a name of only spaces is also refused.
    Button(onClick = {
        if (name.isBlank()) { error = UiText.Res(R.string.screens_name_empty_hint); return@Button }
        model.rename(naming.screenId, name) { r ->
            when (r) {
                is ScreenFleet.Rename.Saved -> onDone(AddPhase.Done(naming.screenId, r.displayName, if (r.duplicate) ScreenFleet.duplicateHint(r.displayName) else null))
                is ScreenFleet.Rename.Failed -> error = r.message
            }
        }
    }) { Text(stringResource(R.string.common_save)) }
}

// ── detail ───────────────────────────────────────────────────────────────────────────────────

@Composable
fun ScreenDetailScreen(model: ScreenFleetModel, screenId: String, onBack: () -> Unit, onCast: () -> Unit, onEditIdle: () -> Unit) {
    // The open detail is polled while it is shown.
    LaunchedEffect(screenId) { model.load(); pollScreenDetail(model, screenId) }
    // Kept as its own effect so loading decks does not wait behind the load-and-poll effect above;
    // both are keyed on the same screenId.
    LaunchedEffect(screenId) { model.loadDecks() }
    ScreensFrame(stringResource(R.string.screens_title), onBack) {
        // The detail body is drawn only once the screen's row is found in the loaded list.
        WithScreen(model, screenId) { item -> ScreenDetail(model, item, onCast, onEditIdle) }
    }
}

/**
 * Detail body, top to bottom: name and status lines, model message, rename, actions, bookings with
 * a keep option, policy sections chosen by ScreenPolicy, and device info with a web link.
 */
@Composable
private fun ScreenDetail(model: ScreenFleetModel, item: ScreenMineItem, onCast: () -> Unit, onEditIdle: () -> Unit) {
    val now = System.currentTimeMillis().toDouble()
    val id = item.screenId
    // Read once for the whole body, so while any call for this screen is pending, every action row
    // and clear button below is disabled.
    val busy = model.isBusy(id)
    val uri = LocalUriHandler.current
    val graph = LocalAppGraph.current
    Column(Modifier.padding(horizontal = Spacing.lg)) {
        // The title falls back from displayName to label to a default string.
        Text(item.displayName ?: item.label ?: stringResource(R.string.screens_default_name), color = CueColors.ivory, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        ScreenFleet.statusLine(item, now)?.let { Text(it.resolve(), color = CueColors.dim, fontSize = 13.sp) }
        ScreenFleet.showingLine(item, now)?.let { Text(it.resolve(), color = CueColors.dim, fontSize = 13.sp) }
        ScreenFleet.ownerLine(item)?.let { Text(it.resolve(), color = CueColors.dim, fontSize = 13.sp) }
    }
    // A message held by the model, drawn here in prompt colour; the idle deck screen shows the
    // same field in the tally colour.
    model.detailMessage?.let { Line(it.resolve(), CueColors.prompt) }

    // The rename field appears only when ScreenFleet allows renaming this item.
    if (ScreenFleet.canRename(item)) RenameRow(model, item)

    SectionHeader(stringResource(R.string.screens_section_actions))
    // Each action is gated by its own ScreenFleet check; identify and cast also depend on `now`,
    // while end does not.
    if (ScreenFleet.canIdentify(item, now)) ActionRow(stringResource(R.string.screens_identify), { model.identify(id) }, !busy)
    if (ScreenFleet.canCast(item, now)) ActionRow(stringResource(R.string.screens_cast_a_deck), onCast, !busy)
    if (ScreenFleet.canEnd(item)) ActionRow(stringResource(R.string.screens_end_session), { model.end(id) }, !busy)

    SectionHeader(stringResource(R.string.screens_section_bookings))
    // Each booking gets one line, and a clear button appears only when that booking's `canCancel`
    // is set.
    ScreenFleet.detailBookings(item).forEach { b ->
        Row(Modifier.fillMaxWidth().padding(horizontal = Spacing.lg), verticalAlignment = Alignment.CenterVertically) {
            Text(ScreenFleet.bookingLine(b).resolve(), color = CueColors.ivory, fontSize = 14.sp, modifier = Modifier.weight(1f))
            if (b.canCancel) TextButton(onClick = { model.removeBooking(id, b.id) }, enabled = !busy) { Text(stringResource(R.string.screens_clear), color = CueColors.prompt) }
        }
    }
    // When a keep deck id is present, a hint and a keep action for that deck are shown.
    ScreenFleet.keepDeckId(item)?.let { deckId ->
        Line(stringResource(R.string.screens_keep_hint))
        ActionRow(stringResource(R.string.screens_keep_on_screen), { model.keep(id, deckId) }, !busy)
    }

    // Which of the idle loop, settings and people sections appear is decided per item by
    // ScreenPolicy.
    val sections = ScreenPolicy.sections(item)
    if (ScreenPolicy.Section.IdleLoop in sections) {
        SectionHeader(stringResource(R.string.screens_section_idle_loop))
        // The title is resolved against `model.decks`, which is still null until `loadDecks`
        // finishes.
        Line(stringResource(R.string.screens_idle_deck) + ": " + ScreenPolicy.idleDeckTitle(item.idleDeckId, model.decks).resolve(), CueColors.ivory)
        ActionRow(stringResource(R.string.screens_change), onEditIdle, !busy)
        // Only a play action is offered here, and only while the loop is paused.
        if (item.idleLoopPaused) {
            ActionRow(stringResource(R.string.screens_idle_loop_play), { model.setIdleLoopPaused(id, false) }, !busy)
        }
    }
    if (ScreenPolicy.Section.Settings in sections) {
        SectionHeader(stringResource(R.string.screens_openness))
        // A value held in `opennessSet` for this id wins over the item's own openness when placing
        // the check mark.
        val current = model.opennessSet[id] ?: item.openness
        // Every Openness entry becomes a row, and tapping one sends its wire value as a patch,
        // even when it is already current.
        ScreenPolicy.Openness.entries.forEach { o ->
            ActionRow((if (o.wire == current) "✓ " else "") + stringResource(o.label), { model.setPolicy(id, PolicyPatch.openness(o.wire)) }, !busy)
        }
    }
    // The people block loads its own grants when it appears.
    if (ScreenPolicy.Section.People in sections) GrantsBlock(model, id, busy)

    SectionHeader(stringResource(R.string.screens_section_device))
    ScreenFleet.deviceLine(item)?.let { Line(it.resolve()) }
    // Not gated by busy; the URL is built from the app origin and the screen id, then opened by
    // the platform URI handler.
    ActionRow(stringResource(R.string.screens_manage_on_web), { uri.openUri(ScreenFleet.manageOnWebUrl(graph.appConfig.appOrigin, id).toString()) })
}

/**
 * Inline rename: the field starts from the item's label, or empty, and is keyed on screenId, so a
 * different screen resets it. A non-duplicate save clears the note, a duplicate save shows a hint,
 * and a failure shows its message.
 */
@Composable
private fun RenameRow(model: ScreenFleetModel, item: ScreenMineItem) {
    var name by remember(item.screenId) { mutableStateOf(item.label.orEmpty()) }
    // Holds either the duplicate hint or the failure message from the last save.
    var note by remember { mutableStateOf<UiText?>(null) }
    Row(Modifier.fillMaxWidth().padding(Spacing.lg), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(name, { name = it }, label = { Text(stringResource(R.string.screens_name)) }, singleLine = true, modifier = Modifier.weight(1f))
        TextButton(onClick = {
            model.rename(item.screenId, name) { r ->
                note = when (r) {
                    is ScreenFleet.Rename.Saved -> if (r.duplicate) ScreenFleet.duplicateHint(r.displayName) else null
                    is ScreenFleet.Rename.Failed -> r.message
                }
            }
        }) { Text(stringResource(R.string.common_save), color = CueColors.prompt) }
    }
    // The note is drawn in the tally colour for both cases.
    note?.let { Line(it.resolve(), CueColors.tally) }
}

/**
 * People with access: grants load per screen and are read from the model's map keyed by screenId.
 * Revoking is by email, so a row without an email does nothing when tapped. A new grant uses the
 * chosen rights, Present by default, and always the first GrantDuration entry.
 */
@Composable
private fun GrantsBlock(model: ScreenFleetModel, screenId: String, busy: Boolean) {
    LaunchedEffect(screenId) { model.loadGrants(screenId) }
    var email by remember { mutableStateOf("") }
    var rights by remember { mutableStateOf(ScreenPolicy.Rights.Present) }
    var error by remember { mutableStateOf<UiText?>(null) }
    SectionHeader(stringResource(R.string.screens_section_people))
    // Grants not loaded yet read as an empty list, so the no-grants line also shows while loading.
    val grants = model.grants[screenId].orEmpty()
    if (grants.isEmpty()) Line(stringResource(R.string.screens_no_grants))
    grants.forEach { g ->
        Row(Modifier.fillMaxWidth().padding(horizontal = Spacing.lg), verticalAlignment = Alignment.CenterVertically) {
            // The person above their line, as the share page lists a person with their rung.
            Column(verticalArrangement = Arrangement.spacedBy(2.dp), modifier = Modifier.weight(1f)) {
                g.granteeEmail?.let { Text(it, fontSize = 15.sp, color = CueColors.ivory, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                Text(ScreenPolicy.grantLine(g).resolve(), color = CueColors.ivory, fontSize = 14.sp)
            }
            // Revoke is disabled while the screen is busy, like the other actions.
            TextButton(onClick = { g.granteeEmail?.let { model.revokeGrant(screenId, it) } }, enabled = !busy) {
                Text(stringResource(R.string.screens_revoke), color = CueColors.prompt)
            }
        }
    }
    Column(Modifier.padding(horizontal = Spacing.lg), verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
        // The placeholder lambda takes no RowScope receiver because the text field's placeholder
        // slot is a plain composable.
        OutlinedTextField(email, { email = it }, placeholder = ScreensViewParts.emailPlaceholder, singleLine = true, modifier = Modifier.fillMaxWidth())
        Row {
            // The selected rights entry gets a check-mark prefix; tapping one only changes local
            // state until Add is pressed.
            ScreenPolicy.Rights.entries.forEach { r ->
                TextButton(onClick = { rights = r }) { Text((if (r == rights) "✓ " else "") + stringResource(r.label), color = CueColors.prompt) }
            }
        }
        error?.let { Text(it.resolve(), color = CueColors.tally, fontSize = 13.sp) }
        // The callback passes back an error or null; null means the grant was added, so the typed
        // email is cleared and any earlier error goes away.
        Button(onClick = {
            model.addGrant(screenId, email, rights, ScreenPolicy.GrantDuration.entries.first()) { e ->
                error = e
                if (e == null) email = ""
            }
        }) { Text(stringResource(R.string.screens_add_person)) }
    }
}

// ── idle deck ────────────────────────────────────────────────────────────────────────────────

@Composable
fun ScreenIdleDeckScreen(model: ScreenFleetModel, screenId: String, onBack: () -> Unit) {
    // Decks are loaded here as well, since this screen can be opened without first visiting the
    // detail.
    LaunchedEffect(screenId) { model.loadDecks() }
    ScreensFrame(stringResource(R.string.screens_idle_deck), onBack) {
        WithScreen(model, screenId) { item ->
            model.detailMessage?.let { Line(it.resolve(), CueColors.tally) }
            val decks = model.decks
            // Null means decks are still loading, while an empty list means they loaded and the
            // empty message shows below.
            if (decks == null) {
                Box(Modifier.fillMaxWidth().padding(Spacing.xl), contentAlignment = Alignment.Center) { ScreensViewParts.progressIndicator() }
            } else {
                // Only the decks that `idleDeckChoices` returns are offered; the current idle deck
                // is check-marked.
                val choices = ScreenPolicy.idleDeckChoices(decks)
                if (choices.isEmpty()) Line(stringResource(R.string.screens_idle_picker_empty))
                choices.forEach { d ->
                    ActionRow((if (d.id == item.idleDeckId) "✓ " else "") + d.title, { model.setPolicy(screenId, PolicyPatch.idleDeck(d.id)); onBack() })
                }
                // Clear appears only when an idle deck is set; like a pick, it sends the patch and
                // goes back at once, without waiting for the result.
                if (item.idleDeckId != null) ActionRow(stringResource(R.string.screens_clear), { model.setPolicy(screenId, PolicyPatch.idleDeck(null)); onBack() })
            }
        }
    }
}

// ── cast ─────────────────────────────────────────────────────────────────────────────────────

@Composable
fun ScreenCastScreen(model: ScreenFleetModel, screenId: String, onBack: () -> Unit, onStartPresenting: (String, String, Boolean) -> Unit) {
    // Cast picker: own decks come from the model, and decks shared with the user come from a shelf
    // request. Tapping a row sets `casting` before the coroutine starts, so the spinner shows at
    // once. The cast helpers receive the error and casting states so they can clear the spinner or
    // report a failure.
    val graph = LocalAppGraph.current
    val scope = rememberCoroutineScope()
    val error: MutableState<UiText?> = remember { mutableStateOf(null) }
    // Casting takes priority over error in the `when` below, so a running cast hides any old
    // error.
    val casting = remember { mutableStateOf(false) }
    var cards by remember { mutableStateOf<List<ShelfCard>>(emptyList()) }
    // Any failure in the shelf request leaves no shared rows, and only cards marked `authorized`
    // are kept.
    LaunchedEffect(screenId) {
        model.loadDecks()
        // Decks shared with me are cast through the grantee path; the shelf is best-effort.
        cards = runCatching { graph.api.get<ShelfResponse>("/api/shelf", timeouts = CueApi.Timeouts.Patient).cards }
            .getOrDefault(emptyList()).filter { it.authorized }
    }
    ScreensFrame(stringResource(R.string.screens_cast_a_deck), onBack) {
        when {
            casting.value -> Row(Modifier.padding(Spacing.lg), horizontalArrangement = Arrangement.spacedBy(Spacing.md), verticalAlignment = Alignment.CenterVertically) {
                ScreensViewParts.castingProgress()
            }
            // An error replaces the picker until the user asks to pick another deck, which clears
            // it.
            error.value != null -> {
                Line(stringResource(R.string.screens_cast_failed_title), CueColors.ivory)
                // The branch condition has just checked `error.value` for null within the same
                // composition.
                Line(error.value!!.resolve(), CueColors.tally)
                TextButton(onClick = { error.value = null }, content = ScreensViewParts.pickAnotherDeckText)
            }
            else -> {
                val decks = model.decks
                // While decks load, a spinner shows, yet shared cards below can already be listed;
                // `orEmpty` yields no deck rows meanwhile.
                if (decks == null) Box(Modifier.fillMaxWidth().padding(Spacing.xl), contentAlignment = Alignment.Center) { ScreensViewParts.progressIndicator() }
                decks.orEmpty().forEach { d: Deck ->
                    ActionRow(d.title, { casting.value = true; scope.launch { castDeckToScreen(model, screenId, d, onStartPresenting, error, casting) } })
                }
                // The shared header appears only when at least one authorized card came back.
                if (cards.isNotEmpty()) SectionHeader(stringResource(R.string.screens_section_shared))
                cards.forEach { c ->
                    ActionRow(c.title, { casting.value = true; scope.launch { castCardToScreen(model, screenId, c, onStartPresenting, error, casting) } })
                }
            }
        }
    }
}
