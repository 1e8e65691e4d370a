/*
 * Renders the live presenting screen for one PresentModel, and reads all of its state from that
 * model. PresentView starts the model, keeps the screen on, and reports to the room client whether
 * the console is in sight. It then picks a screen from model.phase: a spinner, a message with
 * Close, or the full Console. Console keeps the open or closed state of every sheet and dialog in
 * local remembered flags. It steers the slide pane's DeckBridgeController from the model's
 * position and preview generation, and sends each tap to a model method. AvTile asks for the
 * microphone and camera permissions before it hands the results to the model.
 */
package com.bellavan.cue.ui.present

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.core.content.ContextCompat
import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.bellavan.cue.R
import com.bellavan.cue.core.RoomClient
import com.bellavan.cue.ui.EllipsisIcon
import com.bellavan.cue.ui.XIcon
import com.bellavan.cue.ui.theme.CueColors
import com.bellavan.cue.ui.theme.Spacing
import com.bellavan.cue.ui.viewer.DeckArtifactWebView
import com.bellavan.cue.ui.viewer.DeckBridgeController
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The present console: header and status, the slide pane with the next preview, the counter and
 * slide list, the menu, the controls (captions, questions, screens), the join QR, the end and
 * rehearsal confirmations, and the start steps and failures.
 */
@Composable
fun PresentView(model: PresentModel, onClose: () -> Unit, onAddScreen: (String) -> Unit) {
    // The context is needed below only to reach the hosting Activity's window.
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The effect is keyed on the model, so startPresentModel runs once per model instance; passing
    // a different model cancels the old coroutine and starts the new one.
    LaunchedEffect(model) { model.startPresentModel() }
    // Keeps the screen on while presenting; leaving tears the model down.
    DisposableEffect(model) {
        // The safe cast gives a null window when the context is not an Activity itself, and then
        // no keep-on flag is set.
        val window = (context as? Activity)?.window
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // A DisposableEffect block must end in its disposal result, so the window and model are
        // handed to PresentViewWindowEffect to build it.
        PresentViewWindowEffect(window, model)
    }
    // The presenter beat knows when the console is out of sight.
    DisposableEffect(lifecycleOwner, model) {
        // Only ON_STOP and ON_START are mapped: the first marks the presenter hidden and the
        // second marks it visible again.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> model.roomClient.setPresenterHidden(true)
                Lifecycle.Event.ON_START -> model.roomClient.setPresenterHidden(false)
                else -> Unit
            }
        }
        // Adding an observer replays the events up to the owner's current state, so an owner that
        // has already started sends ON_START at once and clears the hidden flag.
        lifecycleOwner.lifecycle.addObserver(observer)
        // The effect is keyed on both the owner and the model, so a change to either one removes
        // this observer and registers a new one.
        PresentViewObserverEffect(lifecycleOwner, observer)
    }

    Box(Modifier.fillMaxSize().background(CueColors.house)) {
        // The when is exhaustive over the phase, so any new phase has to get its own screen here.
        when (val phase = model.phase) {
            is PresentModel.Phase.Preparing -> Centered {
                // Preparing shows a spinner above the current step, which the phase carries as a
                // string resource.
                PresentViewParts.smallSpinner()
                Text(stringResource(phase.step), color = CueColors.ivory, fontSize = 15.sp)
            }
            // NeedsPublish, Failed and Ended all use Message, so Close hands control back to the
            // caller through onClose.
            PresentModel.Phase.NeedsPublish -> Message(
                stringResource(R.string.present_publish_first_title),
                stringResource(R.string.present_publish_first_body),
                onClose,
            )
            is PresentModel.Phase.Failed -> Message(
                stringResource(R.string.present_cant_present_title),
                phase.message.resolve(),
                onClose,
            )
            // Ended passes no body, so only the title and the Close button appear.
            PresentModel.Phase.Ended -> Message(
                stringResource(R.string.present_presentation_ended),
                null,
                onClose,
            )
            // The full console is composed only while the phase is Ready; any other phase removes
            // it together with its remembered flags.
            PresentModel.Phase.Ready -> Console(model, onClose, onAddScreen)
        }
    }
}

/**
 * Centres its children in both directions, md apart, inside an xl margin.
 */
@Composable
private fun Centered(content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(Spacing.xl),
        verticalArrangement = Arrangement.spacedBy(Spacing.md, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) { content() }
}

/**
 * Draws a title, an optional dimmed body and a Close button.
 */
@Composable
private fun Message(title: String, body: String?, onClose: () -> Unit) {
    Centered {
        Text(title, color = CueColors.ivory, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        // A null body is skipped, not drawn as an empty line.
        if (body != null) Text(body, color = CueColors.dim, fontSize = 14.sp)
        TextButton(onClick = onClose) { Text(stringResource(R.string.common_close), color = CueColors.prompt) }
    }
}

/**
 * Lays out the header, banners, slide pane, next line and counter, captions, AV tile and controls,
 * then draws whichever sheet or dialog is open on top.
 */
@Composable
private fun Console(model: PresentModel, onClose: () -> Unit, onAddScreen: (String) -> Unit) {
    // The context is used to start the share chooser.
    val context = LocalContext.current
    // Preview recovery runs in this scope, so it is cancelled when Console leaves composition.
    val scope = rememberCoroutineScope()
    // One controller is kept for each model, so goto and load always reach the pane that was built
    // with it.
    val controller = remember(model) { DeckBridgeController() }
    // Each flag below shows its sheet while it is true. Plain remember means the flags are lost on
    // a configuration change.
    var menuOpen by remember { mutableStateOf(false) }
    var listOpen by remember { mutableStateOf(false) }
    var joinQrOpen by remember { mutableStateOf(false) }
    var questionsOpen by remember { mutableStateOf(false) }
    var asksOpen by remember { mutableStateOf(false) }
    var languagesOpen by remember { mutableStateOf(false) }
    var translateOpen by remember { mutableStateOf(false) }
    var screensOpen by remember { mutableStateOf(false) }
    // A null value means the end-confirmation dialog is closed.
    var endConfirm by remember { mutableStateOf<PresentLogic.EndConfirm?>(null) }
    // The timer line ticks once a second.
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    // The loop runs until the model changes or Console leaves composition, at which point delay is
    // cancelled.
    LaunchedEffect(model) {
        while (true) {
            delay(1_000)
            // Writing now recomposes its readers, here the elapsed-time text.
            now = System.currentTimeMillis()
        }
    }
    // The pane follows the console's position.
    LaunchedEffect(model.slideIndex, model.stepIndex) { controller.goto(model.slideIndex, model.stepIndex) }
    // Generation 0 never loads. Each later generation reloads artifactUrl in previewLang, and
    // nothing happens while the URL is null.
    LaunchedEffect(model.previewGeneration) {
        if (model.previewGeneration > 0) model.artifactUrl?.let { controller.load(it, lang = model.previewLang) }
    }

    Column(Modifier.fillMaxSize()) {
        // Header: close, title and status, timer, menu.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = Spacing.md, vertical = Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
        ) {
            // onClickLabel gives the close tap an accessibility label, because the icon has no
            // text.
            Box(Modifier.clickable(onClickLabel = stringResource(R.string.common_close)) { onClose() }.padding(Spacing.xs)) {
                XIcon(size = 18.dp, tint = CueColors.ivory)
            }
            // weight(1f) gives the title column the leftover width, so the timer and the menu keep
            // their natural sizes.
            Column(Modifier.weight(1f)) {
                // The detail title in the preview language comes first, then the deck title. It
                // stays on one line.
                Text(model.detail?.titleText(model.previewLang) ?: model.deck.title, color = CueColors.ivory, fontSize = 15.sp, maxLines = 1)
                // A rehearsal shows only its badge. Otherwise the connection label is joined by "
                // · " to the presence plural. presence is passed twice, once to choose the plural
                // form and once as the number shown, so 3 gives the "3 here" form.
                val status = if (model.isRehearsal) stringResource(R.string.present_rehearsal_badge)
                else PresentLogic.connectionLabel(model.roomClient.status.value).resolve() + " · " +
                    pluralStringResource(R.plurals.present_presence_here, model.presence, model.presence)
                Text(status, color = CueColors.dim, fontSize = 12.sp)
            }
            // The timer is hidden during a rehearsal.
            if (!model.isRehearsal) {
                // The elapsed time comes from the timer, corrected by the client's clock skew, and
                // is cut to whole seconds: 125400 ms becomes 125.4 and then 125.
                val elapsed = (model.timer.elapsedMs(now.toDouble(), model.roomClient.skewMs) / 1000).toLong()
                // Minutes never roll over into hours: 125 s shows "2:05" and 3725 s shows "62:05".
                Text("%d:%02d".format(elapsed / 60, elapsed % 60), color = CueColors.ivory, fontSize = 14.sp)
            }
            // The outer Box anchors the dropdown to the ellipsis.
            Box {
                Box(Modifier.clickable { menuOpen = true }.padding(Spacing.xs)) { EllipsisIcon() }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    // The label gives the opposite of the current state. Each row closes the menu
                    // first and then flips the model flag.
                    MenuRow(stringResource(if (model.blackout) R.string.present_menu_blackout_off else R.string.present_menu_blackout)) {
                        menuOpen = false; model.setBlackoutOn(!model.blackout)
                    }
                    MenuRow(stringResource(if (model.collect) R.string.present_menu_collect_hide else R.string.present_menu_collect_show)) {
                        menuOpen = false; model.setCollectShown(!model.collect)
                    }
                    // This only opens the sheet; a missing joinUrl is handled where the sheet is
                    // drawn.
                    DropdownMenuItem(text = PresentViewParts.joinQrLabel, onClick = { menuOpen = false; joinQrOpen = true })
                    // When joinUrl is null the tap only closes the menu.
                    DropdownMenuItem(text = PresentViewParts.shareAudienceLinkLabel, onClick = {
                        menuOpen = false
                        model.joinUrl?.let { url ->
                            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url.toString())
                            // The chooser has no title. FLAG_ACTIVITY_NEW_TASK lets startActivity
                            // work even when the context is not an Activity.
                            context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        }
                    })
                    DropdownMenuItem(text = PresentViewParts.resetTimerLabel, onClick = { menuOpen = false; model.resetTimer() })
                    // These three rows all open the same PresentLanguagesSheet.
                    MenuRow(stringResource(R.string.present_menu_my_slides)) { menuOpen = false; languagesOpen = true }
                    MenuRow(stringResource(R.string.present_menu_presentation_language)) { menuOpen = false; languagesOpen = true }
                    MenuRow(stringResource(R.string.present_menu_spoken_language)) { menuOpen = false; languagesOpen = true }
                    // The caption-languages row exists only when captions are allowed.
                    if (model.captionsAllowed) {
                        MenuRow(stringResource(R.string.present_menu_caption_languages)) {
                            // The model's caption-language error is cleared before the translate
                            // sheet opens, in the same way as the languages sheet's link to it.
                            menuOpen = false; model.clearCaptionLangsError(); translateOpen = true
                        }
                    }
                    // Opens the asks sheet.
                    MenuRow(stringResource(R.string.present_asks_title)) { menuOpen = false; asksOpen = true }
                }
            }
        }

        // The authority banner and the last command error.
        val banner = PresentLogic.authorityBanner(
            model.holdsAuthority || model.isRehearsal, model.ended, model.reclaiming, model.connected, model.firstJoinSettled,
        )
        // Connecting is read from a string resource id; the other banners are messages that
        // resolve themselves.
        val bannerText = when (banner) {
            // With None nothing is drawn. authorityBanner treats a rehearsal as already holding
            // authority.
            PresentLogic.AuthorityBanner.None -> null
            PresentLogic.AuthorityBanner.Connecting -> stringResource(PresentLogic.CONNECTING_BANNER_RES)
            PresentLogic.AuthorityBanner.Taken -> PresentLogic.AUTHORITY_TAKEN_BANNER.resolve()
            PresentLogic.AuthorityBanner.Reconnecting -> PresentLogic.RECONNECTING_BANNER.resolve()
        }
        // Every banner is shown in the tally colour.
        bannerText?.let { Text(it, color = CueColors.tally, fontSize = 13.sp, modifier = Modifier.padding(horizontal = Spacing.lg)) }
        // The retry button appears only for the connection statuses that PresentLogic marks as
        // retryable.
        if (PresentLogic.connectionRetryable(model.roomClient.status.value)) {
            TextButton(onClick = { model.retryConnection() }) {
                Text(stringResource(R.string.present_connection_retry), color = CueColors.prompt)
            }
        }
        // The last command error stays on screen for as long as the model keeps it.
        model.commandError?.let { Text(it.resolve(), color = CueColors.tally, fontSize = 13.sp, modifier = Modifier.padding(horizontal = Spacing.lg)) }
        // The language chip row always sits between the banners and the slide pane.
        PresentLanguageChipRow(model)

        // The slide pane.
        Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(Color.Black)) {
            // With no artifact URL the 16:9 pane stays plain black.
            model.artifactUrl?.let { url ->
                DeckArtifactWebView(
                    artifactUrl = url,
                    appOrigin = model.appOrigin,
                    controller = controller,
                    onReport = { model.onReport(it) },
                    onSuggest = { model.asks.onDeckSuggest(it) },
                    seedLang = model.previewLang,
                    onFailure = { failure ->
                        if (!model.previewRecovering) {
                            // The flag is set in the callback before launching, so failures that
                            // arrive during a recovery start no second onPreviewFailure.
                            model.previewRecovering = true
                            // Recovery is a suspend call, so it runs in the Console scope and not
                            // in the callback.
                            scope.launch { model.onPreviewFailure(failure) }
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                )
            }
            // Blackout stacks a black box over the web view. The pane stays composed underneath,
            // so turning blackout off does not reload it.
            if (model.blackout) Box(Modifier.fillMaxSize().background(Color.Black))
        }

        // Next preview and the counter with its chevrons.
        val count = model.slideCount
        // At the end a fixed end text is shown. Otherwise the next slide's title follows the
        // label, or a 1-based slide number is used, so nextIndex 4 gives slide 5.
        val nextText = if (model.atEnd) stringResource(R.string.present_next_end)
        else stringResource(R.string.present_next_label) + " " +
            (model.slideList.titleFor(model.nextIndex, count, model.previewLang) ?: stringResource(R.string.present_slide_n, model.nextIndex + 1))
        Text(nextText, color = CueColors.dim, fontSize = 13.sp, modifier = Modifier.padding(horizontal = Spacing.lg, vertical = Spacing.sm))
        // SpaceBetween puts the chevrons at the edges and the counter in the middle.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = Spacing.lg),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // Previous and next go straight to the model; the pane then follows through the goto
            // effect.
            Box(Modifier.clickable { model.previous() }.padding(Spacing.sm)) { PresentViewParts.previousIcon() }
            // Tapping the counter opens the slide list.
            Text(
                PresentLogic.slideNumberText(model.slideIndex, count),
                color = CueColors.ivory,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clickable(onClickLabel = stringResource(R.string.present_counter_open_list)) { listOpen = true },
            )
            // Moves forward through the model in the same way as previous.
            Box(Modifier.clickable { model.next() }.padding(Spacing.sm)) { PresentViewParts.nextIcon() }
        }

        // The caption line and a spoken-language suggestion.
        if (model.captionsOn) {
            // While the partial caption is empty, a listening placeholder is shown.
            val partial = model.captions.latestPartial
            Text(partial.ifEmpty { stringResource(R.string.present_captions_listening) }, color = CueColors.dim, fontSize = 13.sp,
                modifier = Modifier.padding(horizontal = Spacing.lg))
        }
        // Caption errors are drawn whether or not captions are on.
        model.captionError?.let { Text(it.resolve(), color = CueColors.tally, fontSize = 13.sp, modifier = Modifier.padding(horizontal = Spacing.lg)) }
        // A detected spoken language offers a switch to it or a Not now, which dismisses the
        // detection.
        model.detection.suggest?.let { lang ->
            Row(Modifier.padding(horizontal = Spacing.lg), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { model.changeSpokenLang(lang) }) {
                    // The button names the suggested language by its display name.
                    Text(stringResource(R.string.present_captions_switch_to, SpokenLanguage.display(lang)), color = CueColors.prompt)
                }
                TextButton(onClick = { model.dismissDetection() }, content = PresentViewParts.captionsNotNowLabel)
            }
        }
        // The AV tile is left out of a rehearsal.
        if (!model.isRehearsal) AvTile(model)
        // The weighted spacer pushes the controls to the bottom of the screen.
        Spacer(Modifier.weight(1f))

        // Controls.
        Row(
            Modifier.fillMaxWidth().padding(Spacing.md),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The captions control is highlighted while captions are on.
            if (model.captionsAllowed) Control(stringResource(R.string.present_control_captions), model.captionsOn) { model.toggleCaptions() }
            // The questions and screens controls exist only outside a rehearsal.
            if (!model.isRehearsal) {
                val unread = model.questions.unread
                // Unread questions both lengthen the label and highlight it: 2 unread gives
                // "Questions (2)".
                Control(stringResource(R.string.present_control_questions) + if (unread > 0) " ($unread)" else "", unread > 0) {
                    questionsOpen = true
                }
                Control(stringResource(R.string.present_control_screens), false) { screensOpen = true }
            }
            // End only chooses which confirmation to show; nothing ends until the dialog is
            // confirmed.
            Control(stringResource(R.string.present_end), false) {
                // Whether this is a rehearsal and whether another device holds authority decide
                // which text the dialog uses.
                endConfirm = PresentLogic.endConfirm(model.isRehearsal, model.anotherDeviceHolds)
            }
        }
    }

    // The sheets come after the Column, so they overlay the console. Each dismissal clears its own
    // flag.
    if (listOpen) SlideListSheet(model) { listOpen = false }
    if (joinQrOpen) {
        // When joinUrl is null the flag is reset at once, so no sheet is shown and the menu can
        // open it again.
        model.joinUrl?.let { JoinQrSheet(url = it, onDismiss = { joinQrOpen = false }) } ?: run { joinQrOpen = false }
    }
    if (questionsOpen) QuestionsSheet(model) { questionsOpen = false }
    if (asksOpen) AsksSheet(model) { asksOpen = false }
    if (languagesOpen) {
        PresentLanguagesSheet(
            model = model,
            onDismiss = { languagesOpen = false },
            onOpenCaptionLanguages = { languagesOpen = false; model.clearCaptionLangsError(); translateOpen = true },
        )
    }
    if (translateOpen) TranslateIntoSheet(model) { translateOpen = false }
    // Adding a screen closes the sheet before the code is passed to the caller.
    if (screensOpen) ScreensSheet(model, onDismiss = { screensOpen = false }, onAddScreen = { code -> screensOpen = false; onAddScreen(code) })
    // A non-null kind shows the dialog, and its kind chooses the strings.
    endConfirm?.let { kind ->
        val (title, body, confirm) = when (kind) {
            PresentLogic.EndConfirm.Rehearsal -> Triple(R.string.present_end_rehearsal_title, R.string.present_end_rehearsal_body, R.string.present_end_rehearsal_confirm)
            PresentLogic.EndConfirm.Presentation -> Triple(R.string.present_end_presentation_title, R.string.present_end_presentation_body, R.string.present_end_presentation_confirm)
            // ForEveryone reuses the presentation title with the other-device body and confirm
            // label.
            PresentLogic.EndConfirm.ForEveryone -> Triple(R.string.present_end_presentation_title, R.string.present_end_other_device_body, R.string.present_end_other_device_confirm)
        }
        // Both buttons and an outside dismissal clear endConfirm. Confirm then calls
        // endPresentation, and its onDone closes the screen only for a rehearsal.
        AlertDialog(
            onDismissRequest = { endConfirm = null },
            title = { Text(stringResource(title)) },
            text = { Text(stringResource(body)) },
            confirmButton = {
                TextButton(onClick = {
                    endConfirm = null
                    model.endPresentation(onDone = { if (model.isRehearsal) onClose() })
                }) { Text(stringResource(confirm), color = CueColors.tally) }
            },
            dismissButton = { TextButton(onClick = { endConfirm = null }, content = PresentViewParts.cancelLabel) },
        )
    }
}

/**
 * The AV companion: a Start that asks for the microphone and camera, then the companion page in a
 * tile with its cover and mode chip, the status line and the microphone and camera toggles.
 */
@Composable
private fun AvTile(model: PresentModel) {
    // The context is used for permission checks.
    val context = LocalContext.current
    // Checks the permission's current state each time it is called, so the result is never stale.
    fun granted(permission: String) = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    // The callback ignores the result map and checks each permission again. Permissions granted
    // before the request, which were never requested, then still count.
    val openLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        model.openAv(granted(AvLogic.PERMISSION_RECORD_AUDIO), granted(AvLogic.PERMISSION_CAMERA))
    }
    // Holds the kind being requested, because the single-permission result gives only a boolean.
    var pendingKind by remember { mutableStateOf<String?>(null) }
    val kindLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        pendingKind?.let { model.tapAvKind(it, ok) }
        // Cleared after every result, so a later result cannot reuse the kind.
        pendingKind = null
    }
    // Both launchers are registered above this return, so they exist whether or not avUrl is set.
    // Without a URL nothing is drawn.
    val url = model.avUrl ?: return
    // Read here because the semantics block is not composable and cannot call stringResource.
    val startLabel = stringResource(R.string.present_av_start_description)
    Column(Modifier.padding(horizontal = Spacing.lg), verticalArrangement = Arrangement.spacedBy(Spacing.xs)) {
        // Until the companion is open, only the Start button is shown.
        if (!model.avOpen) {
            // Only the permissions still missing are requested. If none are missing, the companion
            // opens straight away with both granted.
            TextButton(
                onClick = {
                    val missing = AvLogic.permissionsFor(micOn = true, camOn = true).filterNot(::granted)
                    if (missing.isEmpty()) model.openAv(micGranted = true, camGranted = true) else openLauncher.launch(missing.toTypedArray())
                },
                modifier = Modifier.semantics { contentDescription = startLabel },
            ) { Text(stringResource(R.string.present_av_start_action), color = CueColors.prompt) }
        } else {
            // The state may be null, which gives a null status line and leaves the cover and badge
            // to AvLogic.
            val state = model.avState
            val cover = AvLogic.tileCover(state)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Spacing.md)) {
                // The tile is 128 by 72 dp, a 16:9 frame.
                Box(Modifier.size(width = 128.dp, height = 72.dp)) {
                    AvCompanionWebView(url, model.appOrigin, model.av, model.avStateHandler(), Modifier.fillMaxSize())
                    val retry = cover == AvLogic.TileCover.TapToRetry
                    // Any cover other than None hides the page. Only TapToStart and TapToRetry
                    // make it tappable, and both call av.start().
                    if (cover != AvLogic.TileCover.None) {
                        Column(
                            Modifier.fillMaxSize().background(CueColors.house)
                                .clickable(
                                    enabled = retry || cover == AvLogic.TileCover.TapToStart,
                                    onClickLabel = stringResource(if (retry) R.string.present_av_retry_description else R.string.present_av_start_description),
                                ) { model.av.start() },
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // Starting shows a spinner, the two tap covers show their icons, and
                            // any other cover shows no icon.
                            when (cover) {
                                AvLogic.TileCover.Starting -> PresentViewParts.smallSpinner()
                                AvLogic.TileCover.TapToStart -> PresentViewParts.startVideoIcon()
                                AvLogic.TileCover.TapToRetry -> PresentViewParts.retryIcon()
                                else -> Unit
                            }
                            // The else branch covers the remaining covers, because None never
                            // reaches here, and gives the audio-only label.
                            val label = when (cover) {
                                AvLogic.TileCover.Starting -> R.string.present_av_starting
                                AvLogic.TileCover.TapToStart -> R.string.present_av_tap_to_start
                                AvLogic.TileCover.TapToRetry -> R.string.present_av_tap_to_retry
                                else -> R.string.present_av_audio_only
                            }
                            Text(stringResource(label), color = CueColors.ivory, fontSize = 11.sp)
                        }
                    }
                    // A Hidden badge draws nothing.
                    val badge = AvLogic.tileBadge(state)
                    if (badge != AvLogic.TileBadge.Hidden) {
                        // Failed gets a tally background; every other badge gets the house colour.
                        Box(Modifier.padding(Spacing.xs).background(if (badge == AvLogic.TileBadge.Failed) CueColors.tally else CueColors.house).padding(horizontal = 3.dp)) {
                            // Live shows its label in tally; every other visible badge shows an
                            // ivory dot.
                            Text(
                                if (badge == AvLogic.TileBadge.Live) stringResource(R.string.present_av_badge_live) else "•",
                                color = if (badge == AvLogic.TileBadge.Live) CueColors.tally else CueColors.ivory,
                                fontSize = 9.sp,
                            )
                        }
                    }
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(Spacing.xs)) {
                    // An empty status line is dropped, not drawn as a blank line.
                    state?.let { AvLogic.statusLine(it).resolve() }?.takeIf { it.isNotEmpty() }?.let {
                        Text(it, color = CueColors.dim, fontSize = 12.sp)
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(Spacing.md)) {
                        // Each toggle pairs a kind with whether it is shown now. The label states
                        // the action a tap performs.
                        listOf(AvLogic.KIND_AUDIO to model.micShown, AvLogic.KIND_VIDEO to model.camShown).forEach { (kind, on) ->
                            val label = stringResource(
                                if (kind == AvLogic.KIND_AUDIO) (if (on) R.string.present_av_mic_off else R.string.present_av_mic_on)
                                else (if (on) R.string.present_av_camera_off else R.string.present_av_camera_on),
                            )
                            Box(
                                Modifier.semantics { contentDescription = label }.clickable {
                                    // A kind that has no permission makes the tap do nothing.
                                    val permission = AvLogic.permissionFor(kind) ?: return@clickable
                                    // Turning a kind off, or turning it on with the permission
                                    // already granted, goes straight to the model. Otherwise the
                                    // kind is saved and the permission requested.
                                    if (on || granted(permission)) model.tapAvKind(kind, true)
                                    else { pendingKind = kind; kindLauncher.launch(permission) }
                                }.padding(Spacing.xs),
                            ) {
                                // The tint shows whether the kind is on.
                                val tint = if (on) CueColors.prompt else CueColors.dim
                                if (kind == AvLogic.KIND_AUDIO) PresentViewParts.micIcon(tint) else PresentViewParts.videoIcon(tint)
                            }
                        }
                    }
                }
            }
        }
        // The AV message stays below the tile or the Start button in either state.
        model.avMessage?.let { Text(it.resolve(), color = CueColors.tally, fontSize = 12.sp) }
    }
}

/**
 * Wraps a plain text label in a dropdown item.
 */
@Composable
private fun MenuRow(label: String, onClick: () -> Unit) {
    DropdownMenuItem(text = { Text(label) }, onClick = onClick)
}

/**
 * A tappable text control, tinted prompt while it is active.
 */
@Composable
private fun Control(label: String, active: Boolean, onClick: () -> Unit) {
    Text(
        label,
        color = if (active) CueColors.prompt else CueColors.ivory,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.clickable(onClick = onClick).padding(Spacing.sm),
    )
}

/** The go-to list: every slide by its presenter-language title, hidden ones last. */
@Composable
private fun SlideListSheet(model: PresentModel, onDismiss: () -> Unit) {
    // The row builder is not composable, so it reads the slide-number string through Resources.
    val resources = LocalContext.current.resources
    // Slides without a title fall back to a 1-based slide-number string.
    val rows = model.slideList.rows(model.slideCount, model.previewLang) { resources.getString(R.string.present_slide_n, it + 1) }
    // The sheet is drawn on the stage colour.
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = CueColors.stage) {
        LazyColumn(Modifier.fillMaxWidth().padding(bottom = Spacing.xl)) {
            // Keying on the index keeps each row's identity when the hidden slides are moved to
            // the end. The current slide's colour wins over the hidden colour, and a tap moves to
            // the slide and then closes the sheet.
            items(rows, key = { it.index }) { row ->
                Text(
                    "${row.index + 1}. ${row.title}",
                    color = if (row.index == model.slideIndex) CueColors.prompt else if (row.hidden) CueColors.faint else CueColors.ivory,
                    fontSize = 15.sp,
                    modifier = Modifier.fillMaxWidth().clickable { model.goTo(row.index); onDismiss() }
                        .padding(horizontal = Spacing.lg, vertical = Spacing.md),
                )
            }
        }
    }
}
