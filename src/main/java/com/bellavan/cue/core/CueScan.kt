/*
 * Classifies scanned or pasted text as a Cue link, adding the app origin's scheme when the text
 * has none, and returns a CueScanResult. Each recognised path shape is matched before the host is
 * checked. A known path on another host therefore yields DifferentHost rather than NotCueUrl, and
 * unknown paths are NotCueUrl whatever the host.
 */
package com.bellavan.cue.core

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object CueScan {
    /**
     * The pattern is anchored to the start, so a scheme that appears later, for example inside a
     * query value, does not count.
     */
    private val schemePrefix = Regex("^[a-zA-Z][a-zA-Z0-9+.\\-]*://")

    fun parse(text: String, appOrigin: HttpUrl): CueScanResult {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) {
            return CueScanResult.NotCueUrl
        }

        val normalized = if (schemePrefix.containsMatchIn(trimmed)) {
            trimmed
        } else {
            // Bare host/path — borrow the app origin's scheme.
            "${appOrigin.scheme}://$trimmed"
        }
        // Text with a scheme other than http or https fails to parse here and gives NotCueUrl.
        val url = normalized.toHttpUrlOrNull() ?: return CueScanResult.NotCueUrl

        val segments = url.pathSegments.filterNot { it.isEmpty() }
        val sameHost = url.host.equals(appOrigin.host, ignoreCase = true)

        if (segments.size == 1 && segments[0] == "cast") {
            if (!sameHost) {
                return CueScanResult.DifferentHost
            }
            val nonce = url.queryParam("s") ?: return CueScanResult.MissingNonce
            return CueScanResult.Cast(nonce)
        }

        if (segments.size == 2 && segments[0] == "screens" && segments[1] == "add") {
            if (!sameHost) {
                return CueScanResult.DifferentHost
            }
            // A blank or whitespace-only code reports MissingNonce, the same result as a cast link
            // without s.
            val code = url.queryParam("code")?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?: return CueScanResult.MissingNonce
            return CueScanResult.AddScreen(code)
        }

        if (segments.size == 2 && segments[0] == "live") {
            if (!sameHost) {
                return CueScanResult.DifferentHost
            }
            val roomId = url.queryParam("room") ?: return CueScanResult.MissingRoom
            // The deck id is the second segment and k is optional; an empty k= becomes null
            // through queryParam.
            return CueScanResult.Live(deckId = segments[1], roomId = roomId, shareKey = url.queryParam("k"))
        }

        if (segments.size == 2 && segments[0] == "view") {
            if (!sameHost) {
                return CueScanResult.DifferentHost
            }
            return CueScanResult.View(segments[1], url)
        }

        return CueScanResult.NotCueUrl
    }

    /**
     * Treats an empty parameter value like an absent one, so ?s= on a cast link gives
     * MissingNonce.
     */
    private fun HttpUrl.queryParam(name: String): String? =
        queryParameter(name)?.takeIf { it.isNotEmpty() }
}
