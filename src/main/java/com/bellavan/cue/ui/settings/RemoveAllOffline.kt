/*
 * Suspends while OfflineStore.removeAll runs and returns whatever it returns.
 */
package com.bellavan.cue.ui.settings

import com.bellavan.cue.core.offline.OfflineStore

suspend fun removeAllOffline(store: OfflineStore) = store.removeAll()
