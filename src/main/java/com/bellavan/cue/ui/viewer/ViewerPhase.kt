package com.bellavan.cue.ui.viewer

/**
 * How the native viewer currently hosts the slides. Exactly one at a time.
 *  - [Fallback]       — the native viewer is not used.
 *  - [Loading]        — first load.
 *  - [PreparingDraft] — a draft version is being prepared.
 *  - [Native]         — the native deck is live; [Native.isDraft] marks a draft.
 */
sealed interface ViewerPhase {
    data object Fallback : ViewerPhase
    data object Loading : ViewerPhase
    data object PreparingDraft : ViewerPhase
    /**
     * Native is the only phase carrying data; the other three are single shared instances.
     */
    data class Native(val isDraft: Boolean) : ViewerPhase
}
