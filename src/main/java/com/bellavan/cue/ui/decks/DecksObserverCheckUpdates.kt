/*
 * Suspends while the update manager runs its quiet update check.
 */
package com.bellavan.cue.ui.decks

import com.bellavan.cue.core.update.UpdateManager

internal suspend fun decksObserverCheckUpdates(updateManager: UpdateManager) {
    updateManager.checkQuietly()
}
