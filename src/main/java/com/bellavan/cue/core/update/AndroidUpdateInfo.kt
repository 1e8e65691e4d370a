package com.bellavan.cue.core.update

import kotlinx.serialization.Serializable

/**
 * Android update information.
 *
 * - `versionCode` — numeric version code.
 * - `versionName` — display version string.
 * - `apkUrl` — URL of the APK file.
 * - `sha256` — sha256 of the APK file.
 * - `notes` — optional release notes.
 * - `releasedAt` — optional release timestamp.
 */
@Serializable
data class AndroidUpdateInfo(
    val versionCode: Long,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
    val notes: String? = null,
    val releasedAt: String? = null,
)
