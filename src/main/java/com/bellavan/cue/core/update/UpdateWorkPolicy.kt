package com.bellavan.cue.core.update

import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType

/**
 * Constants and pure mappings for the update-download worker.
 */
object UpdateWorkPolicy {

    /** Maximum worker attempts before it gives up. */
    const val MAX_ATTEMPTS: Int = 10

    /** Fixed backoff between download attempts. */
    const val BACKOFF_SECONDS: Long = 60

    /**
     * Unique work name the pending download is enqueued under, so
     * [ExistingWorkPolicy.KEEP] drops duplicates against this name.
     */
    const val WORK_NAME: String = "cue-update-download"

    /**
     * Allowing mobile data accepts any connection. Otherwise the worker waits for an unmetered
     * network, usually Wi-Fi, before downloading.
     */
    fun networkType(allowMobileData: Boolean): NetworkType =
        if (allowMobileData) NetworkType.CONNECTED else NetworkType.UNMETERED

    /**
     * Changing the Wi-Fi/mobile-data preference replaces work still queued under the old policy;
     * otherwise existing work is kept.
     */
    fun existingPolicy(preferenceChanged: Boolean): ExistingWorkPolicy =
        if (preferenceChanged) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP
}
