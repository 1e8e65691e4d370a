package com.bellavan.cue.core

import okhttp3.HttpUrl

/**
 * One arrival into the viewer screen, stashed ahead of navigation so the screen can read it
 * instead of re-deriving anything encoded in the URL path:
 *
 *  - [url] is the exact URL the visitor arrived on (nullable when it couldn't be parsed; the
 *    share URL is then derived from the configured origin).
 *  - [credentials] are already parsed from that URL.
 */
data class ViewerArrival(
    val deckId: String,
    val url: HttpUrl?,
    val credentials: ViewerCredentials,
)
