package com.bellavan.cue.core

import okhttp3.HttpUrl

// One re-mint step's outcome.
//
//  Swapped   — a fresh URL was minted.
//  Extended  — the grant was extended; the URL stays the same.
//  Failed    — the re-mint itself failed.
sealed interface ArtifactRefresh {
    /**
     * Only Swapped carries a URL. The other outcomes leave the caller's URL in place.
     */
    data class Swapped(val url: HttpUrl) : ArtifactRefresh
    data object Extended : ArtifactRefresh
    data object Failed : ArtifactRefresh
}
