package com.bellavan.cue.ui.viewer

import androidx.compose.runtime.Composable
import com.bellavan.cue.ui.live.LiveStage

/**
 * Everything the mode-specific deck surfaces need beyond the model: the gesture drives, the
 * blackout flag, reader navigation, and the signed-in actions (report / save / live).
 */
internal data class DeckSurfaceHooks(
    val drive: DeckDrive? = null,
    val langDrive: DeckLangDrive? = null,
    val blackout: Boolean = false,
    val onUserNavigate: (() -> Unit)? = null,
    val onPickLanguage: ((String) -> Unit)? = null,
    val onReport: ((DeckReportPayload) -> Unit)? = null,
    val chromeAccessory: (@Composable () -> Unit)? = null,
    val controller: DeckBridgeController? = null,
    val onRespond: ((String) -> Unit)? = null,
    val postsReadReceipts: Boolean = true,
    val saveFrom: String? = null,
    val saved: Boolean? = null,
    val onSaved: (() -> Unit)? = null,
    val readerNavigation: Boolean = true,
    val live: LiveStage? = null,
)
