package com.bellavan.cue.core.offline

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so entries missing keys still decode.
 */
@Serializable
data class TierMediaEntry(
    val assetId: String = "",
    val variant: String = "",
    val key: String = "",
    val url: String = "",
    val bytes: Long = 0,
    /** sha256 for this rendition; empty when not provided. */
    val sha256: String = "",
)
