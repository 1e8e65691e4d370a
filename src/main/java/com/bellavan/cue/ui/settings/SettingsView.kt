/*
 * Settings screen made of stacked cards: account sign-out, reading and spoken languages, offline
 * storage cap and sync, app updates, version and latency figures, and a server origin override.
 * Each section takes its collaborators from LocalAppGraph and collects their flows with
 * collectAsState, so the cards redraw when those stores change, while dialog and progress flags
 * live in local remembered state. Writes run in coroutines from rememberCoroutineScope. `updateUi`
 * folds update manager and install flow state into one UpdateUi by a fixed priority order. A new
 * origin takes effect only through `relaunch`, which restarts the app in a new process.
 */
package com.bellavan.cue.ui.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Process
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavan.cue.BuildConfig
import com.bellavan.cue.R
import com.bellavan.cue.core.AccountLanguage
import com.bellavan.cue.core.CueSession
import com.bellavan.cue.core.LanguageNames
import com.bellavan.cue.core.LatencyTimeline
import com.bellavan.cue.core.PrefsStore
import com.bellavan.cue.core.UiText
import com.bellavan.cue.core.offline.OfflineFormat
import com.bellavan.cue.core.offline.OfflineStoreLogic
import com.bellavan.cue.core.update.UpdateDownloadState
import com.bellavan.cue.core.update.UpdateManager
import com.bellavan.cue.ui.LocalAppGraph
import com.bellavan.cue.ui.SectionHeader
import com.bellavan.cue.ui.decks.DetailTopBar
import com.bellavan.cue.ui.clickableNoRipple
import com.bellavan.cue.ui.iconButtonLabel
import com.bellavan.cue.ui.present.SpokenLanguage
import com.bellavan.cue.ui.theme.CueColors
import com.bellavan.cue.ui.theme.Spacing
import com.bellavan.cue.ui.theme.cardSurface
import com.bellavan.cue.ui.update.UpdateInstallFlow
import com.bellavan.cue.ui.update.rememberUpdateInstallFlow
import kotlinx.coroutines.launch

/**
 * Settings: account, languages, offline use, updates, about, and the server origin with relaunch.
 */
@Composable
fun SettingsScreen(onBack: () -> Unit) {
    val graph = LocalAppGraph.current
    Column(Modifier.fillMaxSize()) {
        DetailTopBar(stringResource(R.string.settings_title), onBack)
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Spacing.lg, vertical = Spacing.sm),
            verticalArrangement = Arrangement.spacedBy(Spacing.xs),
        ) {
            // The back callback is passed down so signing out can also leave this screen.
            AccountSection(onBack)
            LanguageSection(graph.prefs)
            OfflineSection()
            UpdateSection(graph.updateManager)
            AboutSection()
            ServerOriginSection()
            // Extra space at the bottom, so the last card can scroll clear of the screen edge.
            Spacer(Modifier.padding(bottom = Spacing.xxl))
        }
    }
}

/**
 * Section header and card; the header's start padding is zero because the scrolling column already
 * pads horizontally.
 */
@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    SectionHeader(title, Modifier.padding(start = 0.dp))
    Column(
        Modifier.fillMaxWidth().cardSurface().padding(Spacing.md),
        verticalArrangement = Arrangement.spacedBy(Spacing.sm),
    ) { content() }
}

/**
 * Small dim text for hints and statuses; errors pass the tally colour instead.
 */
@Composable
private fun Note(text: String, color: androidx.compose.ui.graphics.Color = CueColors.dim) =
    Text(text, color = color, fontSize = 13.sp)

// ───────────── Account ─────────────

@Composable
private fun AccountSection(onBack: () -> Unit) {
    // Sign-out goes through a confirm dialog; the email line shows only for the SignedIn session
    // state.
    val graph = LocalAppGraph.current
    val scope = rememberCoroutineScope()
    val state by graph.session.state.collectAsState()
    var confirming by remember { mutableStateOf(false) }
    Section(stringResource(R.string.settings_account)) {
        (state as? CueSession.State.SignedIn)?.let {
            Text(stringResource(R.string.settings_signed_in_as, it.email), color = CueColors.ivory, fontSize = 15.sp)
        }
        // Tapping only opens the dialog; nothing is signed out yet.
        TextButton(onClick = { confirming = true }, content = SettingsViewParts.signOutLabel)
    }
    // The flag is cleared before the coroutine launches, so the dialog closes at once while
    // sign-out runs.
    if (confirming) {
        AlertDialog(
            onDismissRequest = { confirming = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirming = false
                        scope.launch { signOutAndBack(graph, graph.session, onBack) }
                    },
                    content = SettingsViewParts.signOutConfirmLabel,
                )
            },
            dismissButton = {
                TextButton(onClick = { confirming = false }, content = SettingsViewParts.signOutCancelLabel)
            },
            title = SettingsViewParts.signOutConfirmTitle,
            containerColor = CueColors.stage,
        )
    }
}

// ───────────── Languages ─────────────

@Composable
private fun LanguageSection(prefs: PrefsStore) {
    // Language section: the app language opens the system per-app locale page, while reading and
    // spoken languages are stored in prefs. Both pickers write their result into one shared error,
    // so the latest pick's outcome is what shows.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val current by prefs.prefs.collectAsState()
    var error by remember { mutableStateOf<UiText?>(null) }
    // Resolved here because the `label` lambdas passed below are plain functions and cannot call
    // stringResource.
    val automatic = stringResource(R.string.settings_language_automatic)
    val sameAsReading = stringResource(R.string.settings_language_same_as_reading)
    Section(stringResource(R.string.settings_language)) {
        // The app language follows the phone; Android 13+ offers a per-app choice in its settings.
        Column(
            Modifier.fillMaxWidth().clickableNoRipple {
                // The per-app locale page exists only on Android 13 (TIRAMISU) and later; on older
                // versions the tap does nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // runCatching drops any failure to start the activity, for example when no app
                    // handles the action.
                    runCatching {
                        context.startActivity(Intent(Settings.ACTION_APP_LOCALE_SETTINGS, Uri.parse("package:${context.packageName}")))
                    }
                }
            },
        ) {
            Text(stringResource(R.string.settings_app_language), color = CueColors.ivory, fontSize = 15.sp)
            Note(stringResource(R.string.settings_app_language_follows_phone))
        }
        // The first option is null, meaning automatic; the shown value follows `effectiveReading`,
        // while the option list is built from the stored `readingLang`.
        LanguagePicker(
            title = stringResource(R.string.settings_reading_language),
            value = current.effectiveReading?.let { LanguageNames.label(it) } ?: automatic,
            options = listOf<String?>(null) + AccountLanguage.readingOptions(current.readingLang),
            label = { it?.let { tag -> LanguageNames.label(tag) } ?: automatic },
            onPick = { tag ->
                scope.launch {
                    // Null clears the stored value directly with `Field.Set(null)`; any other tag
                    // goes through `setReadingLang`. Either result replaces `error`, so a null
                    // result clears an earlier message.
                    error = if (tag == null) prefs.update(readingLang = PrefsStore.Field.Set(null)) else setReadingLang(prefs, tag)
                }
            },
        )
        // A blank stored spoken language is treated like none, so "same as reading" is shown.
        LanguagePicker(
            title = stringResource(R.string.settings_spoken_language),
            value = current.spokenLang?.takeIf { it.isNotBlank() }?.let { SpokenLanguage.display(it) } ?: sameAsReading,
            options = listOf<String?>(null) + SpokenLanguage.all,
            label = { it?.let { tag -> SpokenLanguage.display(tag) } ?: sameAsReading },
            openLabel = stringResource(R.string.settings_spoken_language_open),
            onPick = { tag ->
                scope.launch {
                    // Same pattern as the reading picker, with spoken-language clearing and
                    // setting.
                    error = if (tag == null) prefs.update(spokenLang = PrefsStore.Field.Set(null)) else setSpokenLang(prefs, tag)
                }
            },
        )
        Note(stringResource(R.string.settings_spoken_language_hint))
        // Shared by both pickers, so a success in one clears an error left by the other.
        error?.let { Note(it.resolve(), CueColors.tally) }
    }
}

/**
 * Dropdown row: the Box anchors the menu to the row, and picking closes the menu before calling
 * `onPick`. `openLabel` defaults to the title and is passed to `iconButtonLabel`.
 */
@Composable
private fun LanguagePicker(
    title: String,
    value: String,
    options: List<String?>,
    label: (String?) -> String,
    onPick: (String?) -> Unit,
    openLabel: String = title,
) {
    var open by remember { mutableStateOf(false) }
    Box {
        Row(
            Modifier.fillMaxWidth().clickableNoRipple { open = true }.iconButtonLabel(openLabel),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(title, color = CueColors.ivory, fontSize = 15.sp, modifier = Modifier.weight(1f))
            Text(value, color = CueColors.prompt, fontSize = 15.sp)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            options.forEach { tag ->
                DropdownMenuItem(
                    text = { Text(label(tag)) },
                    onClick = {
                        open = false
                        onPick(tag)
                    },
                )
            }
        }
    }
}

// ───────────── Offline ─────────────

@Composable
private fun OfflineSection() {
    val graph = LocalAppGraph.current
    val store = graph.offlineStore
    val scope = rememberCoroutineScope()
    val states by store.states.collectAsState()
    // A local copy of the cap, updated on chip tap before `setCap` saves it, so the selected chip
    // and the over-cap check change at once.
    var cap by remember { mutableLongStateOf(store.cap) }
    var confirming by remember { mutableStateOf(false) }
    var syncing by remember { mutableStateOf(false) }
    // Re-read whenever the stored decks or the cap change.
    val used by produceState(0L, states, cap) { value = store.usedBytes() }
    Section(stringResource(R.string.settings_offline)) {
        Text(
            stringResource(R.string.settings_offline_used_of_cap, OfflineFormat.byteText(used).resolve(), OfflineFormat.byteText(cap).resolve()),
            color = CueColors.ivory,
            fontSize = 15.sp,
        )
        // Shown whenever stored bytes exceed the cap; for example, 600 used against a cap of 500
        // shows the warning.
        if (used > cap) Note(stringResource(R.string.settings_offline_over_cap), CueColors.tally)
        Text(stringResource(R.string.settings_offline_cap), color = CueColors.dim, fontSize = 13.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
            // One chip per preset cap; a chip is selected only when its value exactly equals the
            // current cap.
            OfflineStoreLogic.CAP_CHOICES.forEach { choice ->
                FilterChip(
                    selected = choice == cap,
                    onClick = {
                        cap = choice
                        scope.launch { setCap(store, choice) }
                    },
                    label = { Text(OfflineFormat.byteText(choice).resolve()) },
                )
            }
        }
        // Disabled while a sync runs, so a second sync cannot start before the first ends.
        TextButton(
            enabled = !syncing,
            onClick = {
                syncing = true
                scope.launch {
                    try {
                        // Syncs the deck ids from the library snapshot; when no snapshot is
                        // stored, an empty list is passed.
                        store.sync(graph.librarySnapshot.read()?.decks.orEmpty().map { it.id })
                    } finally {
                        // Reset in `finally`, so the button comes back after a failure or
                        // cancellation too.
                        syncing = false
                    }
                }
            },
        ) { Text(stringResource(R.string.settings_offline_sync), color = CueColors.prompt) }
        Note(stringResource(R.string.settings_offline_rule))
        // Removing everything goes through a confirm dialog first.
        TextButton(onClick = { confirming = true }, content = SettingsViewParts.removeAllOfflineLabel)
    }
    // The flag is cleared before the removal coroutine launches, so the dialog closes at once.
    if (confirming) {
        AlertDialog(
            onDismissRequest = { confirming = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirming = false
                        scope.launch { removeAllOffline(store) }
                    },
                    content = SettingsViewParts.removeAllConfirmLabel,
                )
            },
            dismissButton = {
                TextButton(onClick = { confirming = false }, content = SettingsViewParts.removeAllCancelLabel)
            },
            title = SettingsViewParts.removeAllConfirmTitle,
            text = SettingsViewParts.removeAllConfirmBody,
            containerColor = CueColors.stage,
        )
    }
}

// ───────────── Updates ─────────────

/** The update surface's state from the manager's check, download and the install flow. */
internal fun updateUi(
    checking: Boolean,
    checked: UpdateManager.CheckResult?,
    download: UpdateDownloadState,
    available: com.bellavan.cue.core.update.AndroidUpdateInfo?,
    phase: UpdateInstallFlow.Phase,
): UpdateUi = when {
    // Priority order: install phases first, then a running check, then download states, then a
    // failed check, then an available update, then up to date, and otherwise idle. For example, a
    // Ready download with an UpToDate check result gives Ready, and a failed download hides a
    // failed check.
    phase is UpdateInstallFlow.Phase.NeedsPermission -> UpdateUi.NeedsPermission
    phase is UpdateInstallFlow.Phase.AwaitingSystem -> UpdateUi.AwaitingSystem
    checking -> UpdateUi.Checking
    // The fraction can be null, in which case the text shows no percentage.
    download is UpdateDownloadState.Downloading -> UpdateUi.Downloading(download.fraction)
    download is UpdateDownloadState.Verifying -> UpdateUi.Verifying
    download is UpdateDownloadState.Ready -> UpdateUi.Ready(download.info, download.file)
    download is UpdateDownloadState.Failed -> UpdateUi.Error(download.message)
    // A failed check appears only when no download state outranks it.
    checked is UpdateManager.CheckResult.Failed -> UpdateUi.Error(checked.message)
    available != null -> UpdateUi.Available(available)
    checked is UpdateManager.CheckResult.UpToDate -> UpdateUi.UpToDate
    else -> UpdateUi.Idle
}

/**
 * Update card: the check result and checking flag are local, while availability, download state
 * and the two switches come from manager flows. The install flow adds its own phase, note and
 * error.
 */
@Composable
private fun UpdateSection(manager: UpdateManager) {
    val scope = rememberCoroutineScope()
    val flow = rememberUpdateInstallFlow(manager)
    val available by manager.available.collectAsState()
    val download by manager.downloadState.collectAsState()
    val auto by manager.autoDownload.collectAsState()
    val mobile by manager.allowMobileData.collectAsState()
    var checking by remember { mutableStateOf(false) }
    var checked by remember { mutableStateOf<UpdateManager.CheckResult?>(null) }
    // Recomputed on every recomposition from the current values, so the card always matches the
    // latest state.
    val ui = updateUi(checking, checked, download, available, flow.phase)
    Section(stringResource(R.string.settings_update_check)) {
        // A download fraction of 0.425 shows as 42 percent, since the scaled value is truncated by
        // `toInt`.
        when (ui) {
            UpdateUi.Idle -> Unit
            UpdateUi.Checking -> Note(stringResource(R.string.settings_update_checking))
            UpdateUi.UpToDate -> Note(stringResource(R.string.settings_update_up_to_date))
            is UpdateUi.Available -> {
                Text(stringResource(R.string.settings_update_available, ui.info.versionName), color = CueColors.ivory, fontSize = 15.sp)
                ui.info.notes?.let { Note(it) }
                // Starting a download changes the manager's download state, which moves the card
                // to Downloading.
                TextButton(onClick = { manager.startDownload(ui.info) }) {
                    Text(stringResource(R.string.settings_update_download), color = CueColors.prompt)
                }
            }
            is UpdateUi.Downloading -> Note(
                ui.progress?.let { stringResource(R.string.settings_update_downloading_percent, (it * 100).toInt()) }
                    ?: stringResource(R.string.settings_update_downloading),
            )
            UpdateUi.Verifying -> Note(stringResource(R.string.settings_update_verifying))
            is UpdateUi.Ready -> {
                Text(stringResource(R.string.settings_update_ready), color = CueColors.ivory, fontSize = 15.sp)
                // Install is handed to the flow, which can move into NeedsPermission or
                // AwaitingSystem.
                TextButton(onClick = { flow.install(ui.info, ui.file) }) {
                    Text(stringResource(R.string.settings_update_install), color = CueColors.prompt)
                }
            }
            UpdateUi.AwaitingSystem -> Note(stringResource(R.string.settings_update_waiting))
            UpdateUi.NeedsPermission -> {
                Note(stringResource(R.string.settings_update_permission))
                // Asks the flow to open the permission page; the card stays on NeedsPermission
                // until the flow's phase changes.
                TextButton(onClick = { flow.grantPermission() }) {
                    Text(stringResource(R.string.settings_update_open_settings), color = CueColors.prompt)
                }
            }
            is UpdateUi.Error -> Note(ui.message.resolve(), CueColors.tally)
        }
        // The flow's note and error show under whichever state is active.
        flow.note?.let { Note(it.resolve()) }
        flow.error?.let { Note(it.resolve(), CueColors.tally) }
        // The check button is hidden while a check, download or verification is running.
        if (ui !is UpdateUi.Checking && ui !is UpdateUi.Downloading && ui !is UpdateUi.Verifying) {
            // Clears earlier flow messages before checking, and resets `checking` in `finally` so
            // a thrown check does not leave the card stuck on Checking.
            TextButton(onClick = {
                checking = true
                flow.clearMessages()
                scope.launch {
                    try {
                        checked = manager.check()
                    } finally {
                        checking = false
                    }
                }
            }) { Text(stringResource(R.string.settings_update_check), color = CueColors.prompt) }
        }
        // Switch changes go straight to the manager, and the shown value comes back through its
        // flow.
        SwitchRow(stringResource(R.string.settings_update_auto_download), auto) { manager.setAutoDownload(it) }
        // The mobile data switch appears only while automatic download is on.
        if (auto) SwitchRow(stringResource(R.string.settings_update_mobile_data), mobile) { manager.setAllowMobileData(it) }
    }
}

/**
 * A title that fills the row with its switch at the end; the switch is controlled by the caller's
 * value.
 */
@Composable
private fun SwitchRow(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = CueColors.ivory, fontSize = 15.sp, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

// ───────────── About ─────────────

@Composable
private fun AboutSection() {
    // Shows the app version and the total time of the last open and last present timelines.
    val timelines = LocalAppGraph.current.timelines
    val open by timelines.lastOpen.collectAsState()
    val present by timelines.lastPresent.collectAsState()
    Section(stringResource(R.string.settings_about)) {
        Text(stringResource(R.string.settings_version, BuildConfig.VERSION_NAME), color = CueColors.ivory, fontSize = 15.sp)
        SettingsViewParts.websiteLink()
        Text(stringResource(R.string.debug_latency_title), color = CueColors.dim, fontSize = 13.sp)
        // `listOfNotNull` drops timelines that are missing or have no final mark yet.
        val lines = listOfNotNull(
            totalMs(open)?.let { stringResource(R.string.debug_latency_open, it) },
            totalMs(present)?.let { stringResource(R.string.debug_latency_present, it) },
        )
        // When neither timeline is complete, a single "none" note shows.
        if (lines.isEmpty()) Note(stringResource(R.string.debug_latency_none)) else lines.forEach { Note(it) }
    }
}

/** Milliseconds from a timeline's start to its final mark, once it is complete. */
private fun totalMs(timeline: LatencyTimeline?): Int? =
    timeline?.marks?.get(timeline.finalMark)?.let { (it - timeline.startedAtMs).toInt() }

// ───────────── Server origin ─────────────

@Composable
private fun ServerOriginSection() {
    // The field starts from the stored override; the value is saved only when relaunch is tapped.
    val graph = LocalAppGraph.current
    val context = LocalContext.current
    var origin by remember { mutableStateOf(graph.appConfig.currentServerOriginOverride()) }
    Section(stringResource(R.string.settings_debug_server_origin)) {
        OutlinedTextField(
            value = origin,
            onValueChange = { origin = it },
            label = { Text(stringResource(R.string.settings_debug_server_origin)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // Saves first and then relaunches, so the new process reads the saved origin.
        TextButton(onClick = {
            graph.appConfig.setServerOriginOverride(origin)
            relaunch(context)
        }) { Text(stringResource(R.string.settings_debug_relaunch), color = CueColors.prompt) }
    }
}

/**
 * Restarts the app so a new process builds its graph on the saved origin: the launcher activity is
 * started in a fresh task and this process ends.
 */
internal fun relaunch(context: Context) {
    // Falls back to an explicit class name when the package has no launch intent.
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        ?: Intent().setClassName(context, "com.bellavan.cue.MainActivity")
    // NEW_TASK lets a non-Activity context start it, and CLEAR_TASK drops the existing task so the
    // launcher activity starts alone.
    context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    (context as? Activity)?.finishAffinity()
    // The process is killed after the start request, so the activity comes up in a fresh process
    // with a new graph.
    Process.killProcess(Process.myPid())
}
