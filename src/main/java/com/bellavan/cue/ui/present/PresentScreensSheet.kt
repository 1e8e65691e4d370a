/*
 * Shows a bottom sheet for managing the presenter's display screens. While it is open, a polling
 * loop refreshes `model.screens` and the body recomposes from that object's state. The body is one
 * of three views: an ownership-code prompt, the code scanner, or a lazy list of sections. The list
 * covers screens following this talk, screens showing another room, the presenter's own screens by
 * machine, and shared screens. The row composables all end in `ScreenRow`, which swaps its action
 * button for a busy label while the row's key is in `screens.busy`. Every tap goes back through a
 * `screens` or `model` method and does not change the UI directly.
 */
package com.bellavan.cue.ui.present

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavan.cue.R
import com.bellavan.cue.core.CaptionCatalogueLogic
import com.bellavan.cue.core.LanguageNames
import com.bellavan.cue.core.UiText
import com.bellavan.cue.ui.scan.CueScannerView
import com.bellavan.cue.ui.theme.CueColors
import com.bellavan.cue.ui.theme.Spacing
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The console's screens sheet: the screens following this talk (their language, end, keep after
 * the talk), screens showing another talk (move here), the presenter's own screens grouped by
 * machine and the shared ones (cast, end), and a scanner for a screen's code. An ownership code
 * goes to the add-screen sheet through [onAddScreen].
 */
@Composable
internal fun ScreensSheet(model: PresentModel, onDismiss: () -> Unit, onAddScreen: (String) -> Unit) {
    val screens = model.screens
    val scope = rememberCoroutineScope()
    // Kept with `remember`, so the flag lasts across recompositions but starts false again
    // whenever the sheet re-enters composition.
    var scanning by remember { mutableStateOf(false) }
    // The room's screens are polled while the sheet is open.
    LaunchedEffect(screens) {
        // Keyed on `screens`, so the loop restarts only if a new `screens` instance arrives, and
        // it is cancelled when the sheet leaves composition. The condition is checked before every
        // pass, so a phase change or an ended talk stops polling after at most one more wait. The
        // first load runs at once when the sheet opens.
        while (ScreenRoster.shouldPoll(model.phase == PresentModel.Phase.Ready, model.ended, foreground = true)) {
            screens.load()
            // Waits 5,000 ms between loads.
            delay(5_000)
        }
    }
    // Read once per recomposition and passed to every row, so all relative times and reachability
    // checks in one pass use the same clock. It moves forward only when the sheet recomposes.
    val now = System.currentTimeMillis().toDouble()
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = CueColors.stage) {
        val code = screens.ownershipCode
        // Branch order matters: a pending ownership code hides the scanner even when `scanning` is
        // true.
        when {
            code != null -> Column(Modifier.fillMaxWidth().padding(Spacing.lg), verticalArrangement = Arrangement.spacedBy(Spacing.md)) {
                Title(stringResource(R.string.present_screens_ownership_title))
                Text(ScreensScan.OWNERSHIP_MESSAGE.resolve(), color = CueColors.dim, fontSize = 14.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                    // Clears only the code, so the sheet falls back to the scanner or the list,
                    // depending on `scanning`.
                    TextButton(onClick = { screens.clearOwnershipCode() }, content = ScreensSheetParts.cancelLabel)
                    // `code` was captured before the clear, so `onAddScreen` still gets the value
                    // after `clearOwnershipCode` runs.
                    TextButton(onClick = { screens.clearOwnershipCode(); onAddScreen(code) }, content = ScreensSheetParts.openScreensLabel)
                }
            }
            scanning -> Box(Modifier.fillMaxWidth().height(420.dp)) {
                // `scanning` is reset before `onScan`, so whatever `onScan` sets, such as an
                // ownership code or a scan error, shows in the next composition instead of the
                // scanner.
                CueScannerView(
                    appOrigin = model.appOrigin,
                    onResult = { scanning = false; screens.onScan(it) },
                    onClose = { scanning = false },
                )
            }
            else -> LazyColumn(
                Modifier.fillMaxWidth().padding(horizontal = Spacing.lg).padding(bottom = Spacing.xl),
                verticalArrangement = Arrangement.spacedBy(Spacing.sm),
            ) {
                item { Title(stringResource(R.string.present_control_screens)) }
                screens.scanError?.let { err ->
                    item {
                        Column {
                            Note(err)
                            TextButton(onClick = { scanning = true }, content = ScreensSheetParts.scanAgainLabel)
                        }
                    }
                }
                screens.loadError?.let { err ->
                    item {
                        Column {
                            Title(stringResource(R.string.present_screens_load_failed_title))
                            Note(err)
                            // The retry runs in the sheet's own coroutine scope, apart from the
                            // polling loop, so it can overlap a scheduled poll.
                            TextButton(onClick = { scope.launch { screens.load() } }, content = ScreensSheetParts.retryLabel)
                        }
                    }
                }
                screens.error?.let { item { Note(it) } }
                if (screens.roster.isNotEmpty()) {
                    item { Section(stringResource(R.string.present_screens_following_title)) }
                    // Each section adds its own prefix to the screen id, so the same screen in two
                    // sections gets two distinct LazyColumn keys. A repeated id within one section
                    // would still be a duplicate key.
                    items(screens.roster, key = { "room-" + it.screenId }) { row -> FollowingRow(model, row, now) }
                }
                if (screens.moveCandidates.isNotEmpty()) {
                    item { Section(stringResource(R.string.present_screens_elsewhere_title)) }
                    items(screens.moveCandidates, key = { "away-" + it.screenId }) { row ->
                        val showing = screens.item(row.screenId)?.binding?.deckTitle ?: row.roomId
                        ScreenRow(
                            name = ScreenRoster.displayNameText(row).resolve(),
                            status = stringResource(R.string.present_screens_elsewhere_row, showing),
                            action = stringResource(R.string.present_screens_move_here),
                            busy = row.screenId in screens.busy,
                        ) { screens.moveHere(row) }
                    }
                }
                // Read once so the intro item, the per-machine items and the empty-state check all
                // see the same list.
                val groups = screens.groups
                if (groups.isNotEmpty()) {
                    item {
                        Column {
                            Section(stringResource(R.string.present_screens_mine_title))
                            // New casts ask for the room's language.
                            Text(
                                stringResource(R.string.present_screens_cast_language_title) + ": " +
                                    ScreenLanguage.title(model.roomLang.orEmpty()).resolve(),
                                color = CueColors.dim, fontSize = 12.sp,
                            )
                            Text(stringResource(R.string.present_screens_new_casts_use), color = CueColors.faint, fontSize = 12.sp)
                        }
                    }
                }
                groups.forEach { group ->
                    if (group.isMachine) item(key = "machine-" + group.key) { MachineHeader(model, group, now) }
                    // Screens already in the room roster are left out here because they appear
                    // under the following section. A machine's header still shows even when all of
                    // its rows are filtered out.
                    items(group.rows.filter { it.screenId !in screens.roomScreenIds }, key = { "mine-" + it.screenId }) { PickerRow(model, it, now) }
                }
                // Uses the same filter against `roomScreenIds` as the machine rows.
                val shared = screens.shared.filter { it.screenId !in screens.roomScreenIds }
                if (shared.isNotEmpty()) {
                    item { Section(stringResource(R.string.present_screens_shared_title)) }
                    items(shared, key = { "shared-" + it.screenId }) { PickerRow(model, it, now) }
                }
                // The check uses the unfiltered `shared` and `roster` lists, ignores
                // `moveCandidates`, and stays hidden while `mine` is null.
                if (screens.mine != null && groups.isEmpty() && screens.shared.isEmpty() && screens.roster.isEmpty()) {
                    item {
                        Column {
                            Title(stringResource(R.string.present_screens_empty_title))
                            Text(stringResource(R.string.present_screens_empty_body), color = CueColors.dim, fontSize = 14.sp)
                        }
                    }
                }
                // The scan button is always the last item, whatever the sections above it hold.
                item {
                    TextButton(onClick = { scanning = true }) {
                        Text(stringResource(R.string.present_screens_scan), color = CueColors.prompt)
                    }
                }
            }
        }
    }
}

/** A screen showing this talk: its language, end, and keeping the deck on it after the talk. */
@Composable
private fun FollowingRow(model: PresentModel, row: RoomScreenInfo, now: Double) = Column {
    val screens = model.screens
    // Only a positive `since` counts as a last-seen time. With 0, for example, the row shows the
    // plain following text.
    val status = if (row.since > 0) stringResource(R.string.present_screen_following_seen, ScreenRoster.relativeTimeText(row.since, now).resolve())
    else stringResource(R.string.present_screen_following)
    ScreenRow(
        name = ScreenRoster.displayNameText(row).resolve(),
        status = status,
        action = stringResource(R.string.present_screens_end_session),
        busy = row.screenId in screens.busy,
    ) { screens.end(row.screenId) }
    // The empty code is always the first option, ahead of the codes that `ScreenLanguage.options`
    // derives from the deck's languages.
    val selected = screens.liveLang(row.screenId)
    val options = listOf("") + ScreenLanguage.options(model.deckLanguages)
    LanguagePicker(stringResource(R.string.present_screens_cast_language_title), ScreenLanguage.title(selected).resolve(), options) {
        screens.setLang(row.screenId, it)
    }
    (ScreenLanguage.hint(selected, model.deckLanguages) ?: ScreenLanguage.defaultHelp(selected))?.let { Note(it, CueColors.dim) }
    // A mismatch note appears only when `captionMismatch` returns a value. The add button appears
    // only when that value carries an `addCode`, and its tap changes the talk's translation
    // languages through `model`, not this screen.
    ScreenLanguage.captionMismatch(
        selected, model.captionsAllowed, model.talkCaptions != null, model.spokenLang, model.offeredCaptionLangs,
        CaptionCatalogueLogic.BUILTIN_CODES,
    )?.let { mismatch ->
        Note(UiText.Res(R.string.present_screen_captions_mismatch, LanguageNames.label(mismatch.screenLang)))
        mismatch.addCode?.let { add ->
            TextButton(onClick = { model.toggleTranslateLang(add) }) {
                Text(stringResource(R.string.present_screen_captions_add, LanguageNames.label(add)), color = CueColors.prompt)
            }
        }
    }
    val keep = screens.keep(row.screenId)
    val badge = ScreenBookings.badge(row.screenId, screens.bookings)
    // Maps the keep state to one label. `Hidden` yields null and hides the whole keep block. For
    // `Kept`, a booking badge's label is used when one exists.
    val keepLabel: UiText? = when (keep) {
        ScreenBookings.Keep.Offer -> UiText.Res(R.string.present_booking_keep)
        is ScreenBookings.Keep.Requested -> UiText.Res(R.string.present_booking_requested)
        is ScreenBookings.Keep.Kept -> UiText.Res(badge?.label ?: R.string.present_booking_kept)
        is ScreenBookings.Keep.Limit -> ScreenBookings.limitText(keep.max)
        is ScreenBookings.Keep.Failed -> keep.text
        ScreenBookings.Keep.Hidden -> null
    }
    if (keepLabel != null) {
        // The explanatory offer note appears only in the `Offer` state.
        if (keep == ScreenBookings.Keep.Offer) Note(UiText.Res(R.string.present_booking_offer), CueColors.dim)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
            Text(
                keepLabel.resolve(),
                color = if (keep == ScreenBookings.Keep.Offer) CueColors.prompt else CueColors.dim,
                fontSize = 13.sp,
                modifier = Modifier.clickable(enabled = keep == ScreenBookings.Keep.Offer) { screens.toggleKeep(row.screenId) },
            )
            if (keep is ScreenBookings.Keep.Kept || keep is ScreenBookings.Keep.Requested) {
                TextButton(onClick = { screens.toggleKeep(row.screenId) }) {
                    Text(stringResource(R.string.present_screens_release), color = CueColors.prompt)
                }
            }
        }
    }
}

/** One of the presenter's own or shared screens, with the act its state allows. */
@Composable
private fun PickerRow(model: PresentModel, item: ScreenMineItem, now: Double) {
    val screens = model.screens
    val action = ScreenPicker.action(item, now)
    // Reachability and in-use status are both worked out against the sheet's `now`. The presenter
    // name, when present, comes from the item's binding.
    val status = ScreenPicker.status(ScreenPicker.reachable(item, now), ScreenPicker.isInUse(item), item.binding?.presenterName, item.lastSeenAt, now)
    val owner = ScreenOwnerLine.line(item)
    ScreenRow(
        name = ScreenRoster.displayNameText(item).resolve(),
        status = status.resolve() + (owner?.let { "\n" + it.resolve() } ?: ""),
        action = when {
            // Membership in `waiting` decides only the label; the tap still follows `action`.
            item.screenId in screens.waiting -> stringResource(R.string.present_screens_waiting)
            action == ScreenPicker.Action.Cast -> stringResource(R.string.present_screens_cast)
            action == ScreenPicker.Action.EndSession -> stringResource(R.string.present_screens_end_session)
            action == ScreenPicker.Action.Waiting -> stringResource(R.string.present_screen_status_in_use)
            else -> null
        },
        busy = item.screenId in screens.busy,
        busyLabel = stringResource(R.string.present_screens_casting),
    ) {
        // Only `Cast` and `EndSession` start work, and every other action does nothing when
        // tapped.
        when (action) {
            ScreenPicker.Action.Cast -> screens.cast(item.screenId)
            ScreenPicker.Action.EndSession -> screens.end(item.screenId)
            else -> Unit
        }
    }
}

/** A machine's header: its name, how many of its screens are online, and cast to all or end on all. */
@Composable
private fun MachineHeader(model: PresentModel, group: ScreenMachines.Group, now: Double) {
    val screens = model.screens
    // `roomScreenIds` is passed in so the choice between casting to all and ending all can take
    // into account which of the machine's screens already follow this talk.
    val headerAction = ScreenMachines.headerAction(group, screens.roomScreenIds, now)
    ScreenRow(
        name = ScreenMachines.name(group).resolve(),
        status = ScreenMachines.onlineText(group, now).resolve(),
        action = when (headerAction) {
            ScreenMachines.HeaderAction.CastAll -> stringResource(R.string.present_screens_cast_all)
            ScreenMachines.HeaderAction.EndAll -> stringResource(R.string.present_screens_end_all)
            ScreenMachines.HeaderAction.None -> null
        },
        busy = group.key in screens.busy,
        busyLabel = stringResource(R.string.present_screens_casting),
    ) {
        // The else branch serves `EndAll`. With `None`, `ScreenRow` gets a null action and shows
        // no button, so this lambda has no trigger.
        if (headerAction == ScreenMachines.HeaderAction.CastAll) screens.castAll(group) else screens.endAll(group)
    }
}

@Composable
private fun ScreenRow(name: String, status: String, action: String?, busy: Boolean, busyLabel: String? = null, onAction: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = Spacing.xs), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(name, color = CueColors.ivory, fontSize = 15.sp)
            Text(status, color = CueColors.dim, fontSize = 12.sp)
        }
        when {
            // Busy takes precedence over the action. The busy label falls back to the action text,
            // and then to an empty string.
            busy -> Text(busyLabel ?: action.orEmpty(), color = CueColors.dim, fontSize = 13.sp)
            // When the row is not busy and the action is null, the row shows no control.
            action != null -> TextButton(onClick = onAction) { Text(action, color = CueColors.prompt) }
        }
    }
}

@Composable
private fun LanguagePicker(title: String, value: String, options: List<String>, onPick: (String) -> Unit) {
    // Each picker keeps its own open flag, so menus on different rows open independently.
    var open by remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
        Text(title, color = CueColors.dim, fontSize = 13.sp)
        Box {
            Text(value, color = CueColors.prompt, fontSize = 13.sp, modifier = Modifier.clickable { open = true })
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                // Each option's title comes from `ScreenLanguage.title`, the same function that
                // produces the displayed value.
                options.forEach { code ->
                    DropdownMenuItem(text = { Text(ScreenLanguage.title(code).resolve()) }, onClick = { open = false; onPick(code) })
                }
            }
        }
    }
}

@Composable
private fun Title(text: String) {
    Text(text, color = CueColors.ivory, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
private fun Section(text: String) {
    Text(text, color = CueColors.dim, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = Spacing.md))
}

@Composable
private fun Note(text: UiText, color: androidx.compose.ui.graphics.Color = CueColors.tally) {
    Text(text.resolve(), color = color, fontSize = 13.sp)
}
