package com.bellavan.cue.core.offline

import kotlinx.serialization.Serializable

/** One file of a stored deck version: its store-relative path, its size and its SHA-256 (hex). */
@Serializable
data class StoreFile(
    val path: String,
    val bytes: Long,
    val sha256: String,
)
