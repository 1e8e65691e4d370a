package com.bellavan.cue.ui.present

import com.bellavan.cue.ui.viewer.DeckWebViewFailure
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * A preview tile failed. An HTTP status means the grant was refused: tell the
 * held grants, then re-fetch and apply the refreshed grants. A crash or load
 * failure re-renders in place, but only after a short pause so a page that dies
 * on load doesn't spin a tight reload loop.
 */
internal suspend fun PresentModel.onPreviewFailure(failure: DeckWebViewFailure) {
    // Cancellation is rethrown from the catch below, and the finally still runs, so the recovery
    // flag is cleared on every exit.
    try {
        when (failure) {
            is DeckWebViewFailure.HttpStatus -> {
                // Skipped when no grants are held.
                heldGrants?.rejected(deck.id, artifactUrl)
                applyRefresh(remint.refresh())
            }

            is DeckWebViewFailure.ProcessTerminated,
            is DeckWebViewFailure.LoadFailed,
            -> {
                delay(500L)
                // No fresh URL means the tiles are left as they are.
                remint.freshUrl()?.let { reloadPreviews(it) }
            }
        }
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        // A failed re-fetch leaves the tiles with their current grant.
    } finally {
        previewRecovering = false
    }
}
