package com.bellavan.cue.core.update

/** Pure update-nudge policy (no android.* / network). */
object UpdateNudgePolicy {
    /**
     * 86,400,000 ms.
     */
    const val CHECK_INTERVAL_MS = 24L * 60 * 60 * 1000   // after a success: re-check ~daily
    /**
     * 3,600,000 ms.
     */
    const val RETRY_INTERVAL_MS = 60L * 60 * 1000        // after a failure: retry within ~1h

    /**
     * Which availability to surface: the remembered remote only if it is still strictly newer than what is
     * now installed.
     */
    fun stillAvailable(remembered: AndroidUpdateInfo?, installedVersionCode: Long): AndroidUpdateInfo? =
        if (remembered != null && UpdateLogic.isNewer(remembered.versionCode, installedVersionCode)) remembered else null

    /**
     * Whether to auto-check the manifest: never checked yet, the installed version changed since the last
     * check, or the last check is older than its TTL.
     */
    fun shouldCheck(
        lastAttemptAtMs: Long?,
        lastAttemptSucceeded: Boolean,
        nowMs: Long,
        lastAttemptVersionCode: Long? = null,
        installedVersionCode: Long? = null,
    ): Boolean {
        if (lastAttemptAtMs == null) return true
        // Re-check whenever the installed version differs from the one the last check ran against.
        if (installedVersionCode != null && lastAttemptVersionCode != installedVersionCode) return true
        val ttl = if (lastAttemptSucceeded) CHECK_INTERVAL_MS else RETRY_INTERVAL_MS
        val elapsed = nowMs - lastAttemptAtMs
        if (elapsed < 0) return true // last attempt lies in the future (clock moved back): check now
        // Success at 0: now 86,400,000 checks. Failure at 0: now 3,599,999 does not.
        return elapsed >= ttl
    }

    /** Show the banner only for a version newer than what the user last dismissed. */
    fun shouldShowBanner(availableVersionCode: Long?, dismissedVersionCode: Long?): Boolean =
        availableVersionCode != null && (dismissedVersionCode == null || availableVersionCode > dismissedVersionCode)
}
