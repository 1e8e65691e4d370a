package com.bellavan.cue.core

import kotlinx.serialization.Serializable

/**
 * Caption-language spec.
 *
 * RTL: set [dir] = "rtl" (drives [isRtl]).
 */
@Serializable
data class CaptionLanguage(
    val code: String,
    val endonym: String,
    /** "ltr" | "rtl" — drives [isRtl]. */
    val dir: String = "ltr",
    /** Display script label (e.g. "latin"). */
    val script: String = "latin",
    val canSpeak: Boolean = false,
    /** Sidecar lane. null = not offered. */
    val lane: String? = null,
    /** Speech locale (e.g. "en-GB"). */
    val speechLocale: String? = null,
    /** Streaming model code, kept separate from the UI [code]. */
    val streamingCode: String? = null,
) {
    /**
     * Exact, case-sensitive match, so "RTL" or any other value reads as left-to-right.
     */
    val isRtl: Boolean get() = dir == "rtl"
    /**
     * Depends on lane alone; canSpeak and speechLocale have no effect.
     */
    val canOffer: Boolean get() = lane != null
}
