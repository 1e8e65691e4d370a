/*
 * Maps offline-copy states and download outcomes to unresolved UiText resource references for
 * status lines and menu labels. line covers every OfflineDeckState variant, stamping sync times
 * relative to a supplied clock and formatting update sizes through OfflineFormat. failure returns
 * text only for failed outcomes. menuLabelText returns unresolved text that any caller can use,
 * while menuLabel resolves the same text and, being @Composable, can only run inside composition.
 */
package com.bellavan.cue.ui.offline

import androidx.compose.runtime.Composable
import com.bellavan.cue.R
import com.bellavan.cue.core.UiText
import com.bellavan.cue.core.offline.OfflineDeckState
import com.bellavan.cue.core.offline.OfflineDownloadOutcome
import com.bellavan.cue.core.offline.OfflineFormat
import java.time.Instant

/**
 * The status line for a deck's local copy, built from the resolved [OfflineDeckState]
 * variant; `null` when nothing is stored.
 */
object OfflineStatus {

    /**
     * Passing now pins the instant that syncedAt is stamped against. For Available and Offline, a
     * null syncedAt falls back to the string that carries no stamp.
     */
    fun line(
        state: OfflineDeckState,
        now: Instant = Instant.now(),
    ): UiText? = when (state) {
        is OfflineDeckState.NotStored -> null
        is OfflineDeckState.Downloading -> UiText.Res(R.string.offline_downloading)
        is OfflineDeckState.Available -> state.syncedAt
            ?.let { UiText.Res(R.string.offline_available_synced, OfflineFormat.stamp(it, now)) }
            ?: UiText.Res(R.string.offline_available)
        is OfflineDeckState.UpdateAvailable -> {
            val size = OfflineFormat.byteText(state.bytes)
            // Both strings take the same byteText size argument; waitsForWifi only chooses which
            // resource carries it.
            if (state.waitsForWifi) UiText.Res(R.string.offline_update_available_wifi, size)
            else UiText.Res(R.string.offline_update_available, size)
        }
        is OfflineDeckState.UpdateReady -> UiText.Res(R.string.offline_update_ready)
        is OfflineDeckState.Offline -> state.syncedAt
            ?.let { UiText.Res(R.string.offline_showing_synced, OfflineFormat.stamp(it, now)) }
            ?: UiText.Res(R.string.offline_showing_stored)
        is OfflineDeckState.Removed -> UiText.Res(R.string.offline_removed)
    }

    /** The line for a failed download outcome; `null` for the success outcomes. */
    fun failure(outcome: OfflineDownloadOutcome): UiText? = when (outcome) {
        // Stored, UpToDate and DeferredForWifi yield null, so callers get no failure line for
        // them.
        OfflineDownloadOutcome.Stored,
        OfflineDownloadOutcome.UpToDate,
        OfflineDownloadOutcome.DeferredForWifi -> null
        OfflineDownloadOutcome.OverCap -> UiText.Res(R.string.offline_over_cap)
        OfflineDownloadOutcome.Denied,
        OfflineDownloadOutcome.Gone -> UiText.Res(R.string.offline_unavailable)
        OfflineDownloadOutcome.Failed,
        OfflineDownloadOutcome.Unreachable -> UiText.Res(R.string.offline_failed)
    }

    /** The keep/remove copy menu label — composables resolve the result. */
    fun menuLabelText(pinned: Boolean): UiText =
        UiText.Res(if (pinned) R.string.offline_remove_copy else R.string.offline_keep)

    @Composable
    fun menuLabel(pinned: Boolean): String = menuLabelText(pinned).resolve()
}
