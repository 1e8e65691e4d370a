/*
 * Hands the Long cap unchanged to OfflineStore's suspending setCap call.
 */
package com.bellavan.cue.ui.settings

import com.bellavan.cue.core.offline.OfflineStore

suspend fun setCap(store: OfflineStore, cap: Long) = store.setCap(cap)
