/*
 * Shows refreshing while the store loads; finally clears it even when loading throws or is
 * cancelled.
 */
package com.bellavan.cue.ui.decks

import androidx.compose.runtime.MutableState

internal suspend fun decksScreenRefreshing(
    store: DecksStore,
    refreshing: MutableState<Boolean>,
) {
    refreshing.value = true
    try {
        store.load()
    } finally {
        refreshing.value = false
    }
}
