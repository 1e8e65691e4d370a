/*
 * Shows the audience side of a live room. The screen is a joining spinner, a failure state, or,
 * once the room is live and both a viewer and an artifact URL exist, the native deck surface with
 * stage chrome, a disclosure layer and an end card stacked above it. All state comes from the
 * model: effects keyed on deck and room start it and tear it down, and a lifecycle effect ties it
 * to resume. The ask snapshot goes to a per-room bridge controller whenever the push sequence
 * changes, and caption rows combine a stored setting with orientation and the model's caption
 * flags.
 */
package com.bellavan.cue.ui.live

import android.content.res.Configuration
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import com.bellavan.cue.R
import com.bellavan.cue.core.Deck
import com.bellavan.cue.ui.LocalAppGraph
import com.bellavan.cue.ui.theme.CueColors
import com.bellavan.cue.ui.theme.Spacing
import com.bellavan.cue.ui.viewer.DeckBridgeController
import com.bellavan.cue.ui.viewer.DeckSurfaceHooks
import com.bellavan.cue.ui.viewer.NativeDeckSurface
import kotlinx.coroutines.launch
import okhttp3.HttpUrl

@Composable
fun LiveAudienceRoom(model: LiveAudienceModel, onClose: () -> Unit) {
    val graph = LocalAppGraph.current
    val scope = rememberCoroutineScope()

    // A fresh bridge per deck and room.
    val controller = remember(model.deckId, model.roomId) { DeckBridgeController() }

    // Not keyed on deck or room, so an open ask sheet survives a room change; it is passed down to
    // StageChrome and cleared by the sheet's dismiss callback.
    val askOpen = remember { mutableStateOf(false) }
    // The artifact URL lives in its own state slot so a re-minted URL can replace it.
    var artifactUrl by remember(model.deckId) { mutableStateOf(model.artifactUrl) }
    // The stored caption-rows setting.
    val captionRowsState = remember { mutableStateOf(graph.captionRows.read()) }
    // Writes go back through pickCaptionRows, which updates both the graph's stored value and this
    // state, so the derived setting recomposes.
    val captionRows = captionRowsSetting(captionRowsState)

    LaunchedEffect(model.deckId, model.roomId) {
        model.start()
        // Copied after start returns, so the URL the model holds once started replaces the one
        // captured when the state slot was created.
        artifactUrl = model.artifactUrl
    }

    // This runs when the deck or room changes as well as when the screen leaves composition.
    DisposableEffect(model.deckId, model.roomId) { ModelTeardownEffect(model) }

    val lifecycle = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so the observer is re-registered if the owner changes.
    DisposableEffect(lifecycle) { wakeOnResume(lifecycle, model) }

    // When the ask set has been pushed, hand the room's snapshot to the deck.
    val askSync = model.asks.pushSeq
    LaunchedEffect(askSync) {
        // The key is read during composition but the value is re-read here; a sequence of zero
        // sends nothing to the controller.
        if (model.asks.pushSeq > 0) {
            controller.room(model.asks.snapshot(model.presence))
        }
    }

    // Sending → Sent: the sheet stays open on the confirmation for a beat, then dismisses.
    var lastPhase by remember { mutableStateOf(model.asks.flow.phase) }
    LaunchedEffect(model.asks.flow.phase, model.asks.sheetAskId) {
        val phase = model.asks.flow.phase
        val prior = lastPhase
        // lastPhase is updated before the early return below, so phase tracking stays current even
        // while no sheet is open.
        lastPhase = phase
        val askId = model.asks.sheetAskId ?: return@LaunchedEffect
        if (prior == AnswerFlow.Phase.Sending && phase == AnswerFlow.Phase.Sent) {
            // Any change to the phase or the sheet ask restarts this effect and cancels the wait.
            // For example, if Sent arrives at 0 ms and another ask opens at 300 ms, the pending
            // dismiss never fires.
            kotlinx.coroutines.delay(700)
            // Only the ask that was answered may close the sheet.
            if (model.asks.sheetAskId == askId) model.asks.dismissSheet()
        }
    }

    // Enablement tracking → the arrival pulse.
    val answerable = model.asks.answerable()
    val pulseKey = remember { mutableIntStateOf(0) }
    // Starts as the current set, so the first run compares the set with itself before any later
    // change can count as an arrival.
    var knownAsks by remember { mutableStateOf(answerable) }
    LaunchedEffect(answerable) {
        // Each increment changes the value StageChrome receives, for example from 0 to 1, and that
        // change is what can trigger the pulse.
        if (LiveAnswerLogic.pulses(knownAsks, answerable)) pulseKey.intValue += 1
        knownAsks = answerable
    }

    val orientation = LocalConfiguration.current.orientation
    // Rotating the device changes the configuration, so the caption rows are recomputed for the
    // new orientation.
    val landscape = orientation == Configuration.ORIENTATION_LANDSCAPE
    val rows = LiveAnswerLogic.captionRows(
        captionRows,
        landscape,
        model.captionsSeen,
        model.captionsOff,
    )

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(CueColors.house),
        contentAlignment = Alignment.TopStart,
    ) {
        // Binding the phase to a val lets the Failed branch read phase.message through a smart
        // cast.
        when (val phase = model.phase) {
            is LiveAudienceModel.Phase.Joining -> Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                CircularProgressIndicator(color = CueColors.prompt)
                Spacer(Modifier.height(Spacing.md))
                Text(
                    text = stringResource(R.string.live_joining),
                    color = CueColors.dim,
                    fontSize = 14.sp,
                )
            }

            is LiveAudienceModel.Phase.Failed -> FailedState(phase.message, onClose)

            is LiveAudienceModel.Phase.Live -> {
                val viewer = model.viewer
                // The local state is preferred so that a re-minted URL wins; the model's URL is
                // used only while the local slot is null.
                val url = artifactUrl ?: model.artifactUrl
                if (viewer != null && url != null) {
                    val deck = Deck.stub(model.deckId)
                    // A re-mint resets the slide hold and stores the new URL locally, and because
                    // that state is keyed on deckId the new URL lasts until the deck changes. A
                    // dead transport is reported to the model as irrecoverable.
                    NativeDeckSurface(
                        deck = deck,
                        viewer = viewer,
                        artifactUrl = url,
                        preview = false,
                        appOrigin = graph.appConfig.appOrigin,
                        remint = model.remint,
                        onArtifactMinted = { model.asks.resetSlideHold(); artifactUrl = it },
                        onExit = onClose,
                        onTransportDead = { model.artifactIrrecoverable() },
                        hooks = DeckSurfaceHooks(
                            drive = model.drive,
                            langDrive = model.langDrive,
                            blackout = model.blackout,
                            onUserNavigate = { model.userNavigated() },
                            onPickLanguage = model::pickLanguage,
                            onReport = model::report,
                            controller = controller,
                            onRespond = {
                                model.asks.onDeckRespond(it)
                            },
                            saveFrom = "live",
                            saved = model.saved || viewer.saved,
                            onSaved = { model.markSaved() },
                            live = LiveStage(
                                captionRows = rows,
                                presence = model.presence,
                                detached = model.following.not() && !model.ended,
                                onBackToLive = { model.backToLive() },
                                rowsSetting = captionRows,
                                onRowsSetting = { setting ->
                                    pickCaptionRows(graph, captionRowsState, setting)
                                },
                                captionMenu = { _, close ->
                                    CaptionLanguageRows(model, close)
                                },
                            ),
                        ),
                    )

                    // The order of children in the Box sets the drawing order: the deck surface is
                    // at the bottom, then the stage chrome, then the disclosure layer, and the end
                    // card is on top.
                    LiveStageBox(rows) {
                        StageChrome(model, pulseKey, askOpen, this)
                    }
                    DisclosureLayer(model, landscape)

                    // The end card fades in over 200 ms once the model reports the session ended,
                    // and it covers the deck and chrome beneath it.
                    AnimatedVisibility(
                        visible = model.ended,
                        enter = fadeIn(tween(200)),
                        exit = fadeOut(tween(200)),
                    ) {
                        WrapCard(model, onClose)
                    }
                } else {
                    // Live, but the viewer or the artifact URL is not there yet.
                    Box(
                        Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Shown only in the Live phase while the viewer or the URL is still null.
                        CircularProgressIndicator(color = CueColors.prompt)
                    }
                }
            }
        }
    }

    // The sheet is placed outside the phase switch, so it stays visible while joining or failed as
    // long as askOpen is set.
    if (askOpen.value) {
        AskQuestionSheet(
            model = model.ask,
            onDismiss = { askOpen.value = false },
            // The send uses the composition's scope and is cancelled if the room leaves
            // composition mid-send.
            onSend = { launchAsk(scope, model, graph) },
        )
    }
}
