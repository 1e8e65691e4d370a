/*
 * Turns a raw link string into one of four destination cases. It first checks the host against the
 * app origin, then matches the non-empty path segments and the required query parameters. Any link
 * that fails a check becomes Unsupported, which keeps the parsed URL when there is one.
 */
package com.bellavan.cue.core

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Parses an app-origin URL into the in-app destination it points at.
 * Links on another host, or with a path that is not recognised, are [Unsupported].
 */
sealed interface CueDeepLink {
    data class Cast(val nonce: String) : CueDeepLink
    data class DeckLink(val deckId: String, val url: HttpUrl) : CueDeepLink
    data class AddScreen(val code: String) : CueDeepLink
    data class Unsupported(val url: HttpUrl?) : CueDeepLink

    companion object {
        fun parse(raw: String?, appOrigin: HttpUrl): CueDeepLink {
            val url = raw?.let { it.toHttpUrlOrNull() } ?: return Unsupported(null)
            if (!url.host.equals(appOrigin.host, ignoreCase = true)) {
                return Unsupported(url)
            }
            // Empty segments are dropped, so a trailing slash such as /cast/ still matches the
            // one-segment cast case.
            val segments = url.pathSegments.filterNot { it.isEmpty() }
            if (segments.size == 1 && segments[0] == "cast") {
                val nonce = url.queryParameter("s").orEmpty()
                return if (nonce.isEmpty()) Unsupported(url) else Cast(nonce)
            }
            if (segments.size == 2 && segments[0] == "screens" && segments[1] == "add") {
                // The code is trimmed, so a value made only of spaces counts as missing and gives
                // Unsupported.
                val code = url.queryParameter("code").orEmpty().trim()
                return if (code.isEmpty()) Unsupported(url) else AddScreen(code)
            }
            if (segments.size != 2 || segments[0] != "view") {
                return Unsupported(url)
            }
            val deckId = segments[1]
            if (deckId.isEmpty()) {
                return Unsupported(url)
            }
            // A view link that carries a non-empty k or r parameter is rejected, while an empty k=
            // is still accepted as a DeckLink.
            if (!url.queryParameter("k").isNullOrEmpty() || !url.queryParameter("r").isNullOrEmpty()) {
                return Unsupported(url)
            }
            return DeckLink(deckId, url)
        }
    }
}
