/*
 * A suspending pass-through that hands the remint, recovery flag, URL callback, controller, seed
 * language and report and restore state to refreshIfStale, with no logic of its own.
 */
package com.bellavan.cue.ui.viewer

import androidx.compose.runtime.MutableState
import com.bellavan.cue.core.ArtifactRemint
import okhttp3.HttpUrl

/** Launched from the viewer's lifecycle observer: refreshes the deck through
 *  [refreshIfStale]. */
internal suspend fun refreshOnEvent(
    remint: ArtifactRemint,
    recovering: MutableState<Boolean>,
    onUrlChanged: (HttpUrl) -> Unit,
    controller: DeckBridgeController,
    seedLang: String,
    report: MutableState<DeckReportPayload?>,
    restoreTarget: MutableState<DeckReportPayload?>,
    restoreLang: MutableState<String?>,
) {
    // Arguments go in the order declared; any writes through these MutableState holders are seen
    // by whoever owns them.
    refreshIfStale(remint, recovering, onUrlChanged, controller, seedLang, report, restoreTarget, restoreLang)
}
