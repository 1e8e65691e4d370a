/*
 * Helpers for the live audience room screen. Small accessors read and write Compose state holders,
 * so callers pass the holders and work with plain values. Picking caption rows updates the
 * in-memory state and then writes the setting to graph.captionRows. The stage chrome picks a
 * landscape or portrait layout, and each is given a callback that clears the ask error and opens
 * the ask panel. Question sending runs in a caller-supplied coroutine scope. Composables draw the
 * failed-join screen and the caption language menu.
 */
package com.bellavan.cue.ui.live

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.bellavan.cue.R
import com.bellavan.cue.core.AppGraph
import com.bellavan.cue.core.LanguageNames
import com.bellavan.cue.core.UiText
import com.bellavan.cue.ui.theme.CueColors
import com.bellavan.cue.ui.theme.Spacing
import com.bellavan.cue.ui.viewer.MenuCheckRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.HttpUrl

/**
 * Reading state.value inside composition subscribes that composition to the holder, so wrapping
 * the read in a function does not stop recomposition.
 */
private fun isAskOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setAskOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun currentUrl(state: MutableState<HttpUrl>): HttpUrl = state.value

internal fun captionRowsSetting(state: MutableState<CaptionRowsSetting>): CaptionRowsSetting = state.value

// Wakes the model every time the host lifecycle resumes; the observer is removed on dispose.
internal fun DisposableEffectScope.wakeOnResume(owner: LifecycleOwner, model: LiveAudienceModel): DisposableEffectResult {
    // The observer ignores every event except ON_RESUME, so creating, starting, pausing or
    // stopping the host never wakes the model.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            model.wake()
        }
    }
    owner.lifecycle.addObserver(observer)
    return LifecycleRemovalEffect(owner, observer)
}

private fun answerPhase(state: MutableState<AnswerFlow.Phase>): AnswerFlow.Phase = state.value

private fun countValue(state: MutableIntState): Int = state.intValue

private fun listValue(state: MutableState<List<String>>): List<String> = state.value

// Applies the picked caption row setting and persists it.
private fun updateCaptionRowsState(state: MutableState<CaptionRowsSetting>, setting: CaptionRowsSetting) {
    state.value = setting
}

/**
 * Local state is set before the write, so the UI shows the new setting even before
 * graph.captionRows stores it.
 */
internal fun pickCaptionRows(graph: AppGraph, state: MutableState<CaptionRowsSetting>, setting: CaptionRowsSetting) {
    updateCaptionRowsState(state, setting)
    graph.captionRows.write(setting)
}

@Composable
internal fun StageChrome(
    model: LiveAudienceModel,
    countState: MutableIntState,
    askOpen: MutableState<Boolean>,
    layout: LiveStageLayout,
) {
    // Only the landscape chrome receives the current count. Both branches clear any earlier ask
    // error before setting askOpen, so a reopened panel does not show a stale error.
    if (layout.landscape) {
        // remember(model) keeps one lambda per model, so the chrome does not get a new callback on
        // each recomposition. The lambda keeps the askOpen holder from the first composition with
        // that model.
        LandscapeChrome(model, layout, countValue(countState), remember(model) {
            {
                model.ask.clearError()
                setAskOpen(askOpen, true)
            }
        })
    } else {
        PortraitChrome(model, layout, remember(model) {
            {
                model.ask.clearError()
                setAskOpen(askOpen, true)
            }
        })
    }
}

internal fun launchAsk(scope: CoroutineScope, model: LiveAudienceModel, graph: AppGraph) {
    // The send runs in the given scope, not in composition, and is not awaited here.
    scope.launch {
        // model.roomId is read when the coroutine runs, not when launchAsk is called.
        sendAskQuestion(model, graph, model.roomId)
    }
}

@Composable
internal fun FailedState(message: UiText, onClose: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(Spacing.xl),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(stringResource(R.string.live_cant_join_title), color = CueColors.ivory, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(Spacing.sm))
        // The title is fixed and only the detail line varies. The message is resolved during
        // composition, so a change of locale re-resolves it.
        Text(message.resolve(), color = CueColors.dim, fontSize = 14.sp)
        Spacer(Modifier.height(Spacing.md))
        OutlinedButton(onClick = onClose, content = { Text(stringResource(R.string.common_close)) })
    }
}

@Composable
internal fun CaptionLanguageRows(model: LiveAudienceModel, close: () -> Unit) {
    // Each row is checked by comparing it with model.captionChoice. For example,
    // CaptionChoice.Lang("es") checks only a row whose language code is "es". Every pick calls
    // close after pickCaption.
    MenuCheckRow(stringResource(R.string.live_caption_automatic), model.captionChoice == CaptionChoice.Auto) {
        model.pickCaption(CaptionChoice.Auto)
        close()
    }
    // Language rows follow the order of captionLanguages, between Automatic and Off. An empty list
    // leaves just those two rows.
    model.captionLanguages.forEach { lang ->
        MenuCheckRow(LanguageNames.label(lang), (model.captionChoice as? CaptionChoice.Lang)?.code == lang) {
            model.pickCaption(CaptionChoice.Lang(lang))
            close()
        }
    }
    MenuCheckRow(stringResource(R.string.live_captions_off), model.captionChoice == CaptionChoice.Off) {
        model.pickCaption(CaptionChoice.Off)
        close()
    }
}
