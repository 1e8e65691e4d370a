/*
 * Models the local offline state of a deck as a closed set of states. Each state carries only the
 * data it needs, such as download progress, sync time or update size. contractName and isStored
 * derive their values from the state by exhaustive when.
 */
package com.bellavan.cue.core.offline

import java.time.Instant

/**
 * The visible local offline state for a deck.
 */
sealed interface OfflineDeckState {
    data object NotStored : OfflineDeckState
    data class Downloading(val progress: Double) : OfflineDeckState
    data class Available(val syncedAt: Instant?) : OfflineDeckState
    data class Offline(val syncedAt: Instant?) : OfflineDeckState
    data class UpdateAvailable(val bytes: Long, val waitsForWifi: Boolean) : OfflineDeckState
    data object UpdateReady : OfflineDeckState
    data object Removed : OfflineDeckState

    /** The lowercase contract spelling, or null for states without one. */
    val contractName: String?
        get() = when (this) {
            is Available -> "available"
            is UpdateAvailable -> null
            UpdateReady -> "update-ready"
            is Offline -> "offline"
            Removed -> "removed"
            is NotStored, is Downloading -> null
        }

    /**
     * True for every state that keeps local content, including both update states. NotStored,
     * Downloading and Removed are false.
     */
    val isStored: Boolean
        get() = when (this) {
            is Available, is UpdateAvailable, UpdateReady, is Offline -> true
            NotStored, is Downloading, Removed -> false
        }
}
