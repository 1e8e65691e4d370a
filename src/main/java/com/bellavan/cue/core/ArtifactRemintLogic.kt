package com.bellavan.cue.core

import okhttp3.HttpUrl

// Pure helpers for re-mint decisions: a URL's shape and a grant's freshness.
internal object ArtifactRemintLogic {
    // A grant minted this long ago (12 min) counts as stale.
    const val STALE_AFTER_MS = 720_000L

    // Anything under /g/* or /a/* is a signed URL.
    fun isSigned(url: HttpUrl?): Boolean {
        // A null URL or an empty path gives no first segment, so it is not signed.
        val first = url?.pathSegments?.firstOrNull()
        return first == "g" || first == "a"
    }

    // The token of a /g/<token> url, or null for any other shape or an empty token.
    fun grantToken(url: HttpUrl?): String? {
        val segments = url?.pathSegments ?: return null
        // /g/abc gives "abc". /a/abc gives null even though isSigned accepts it, and so does a
        // bare /g.
        return if (segments.size >= 2 && segments[0] == "g") segments[1].takeIf { it.isNotEmpty() } else null
    }

    // `>=`, not `>`: an age of exactly STALE_AFTER_MS already counts as stale.
    fun isStale(mintedAtMs: Long, nowMs: Long): Boolean = nowMs - mintedAtMs >= STALE_AFTER_MS
}
