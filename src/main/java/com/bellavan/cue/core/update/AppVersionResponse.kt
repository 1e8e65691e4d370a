package com.bellavan.cue.core.update

import kotlinx.serialization.Serializable

// Backend contract for the self-hosted APK update; only an `android` entry is read.
@Serializable
data class AppVersionResponse(val android: AndroidUpdateInfo? = null)
