package com.bellavan.cue.core

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Decides whether a grant held at rest may do a job.
 *
 * Pure: every rule works without a store, a clock, or the network.
 */
internal object HeldGrantPolicy {

    /**
     * What may still be done with a held artifact grant. [ExtendFirst] means the
     * same grant may be used, but only after a fresh extend has renewed it.
     */
    enum class Verdict { Reuse, ExtendFirst, Drop }

    /**
     * Backend-owned grant TTL, mirrored here only for the local pre-filter that
     * avoids a doomed call.
     */
    const val TTL_MS = 15 * 60_000L

    /**
     * Hard cap on a grant's life, counted from mint. A grant older than this is
     * gone on the backend whatever its own TTL says.
     */
    const val CAP_MS = 7_200_000L

    /** Safety margin held off [CAP_MS]. */
    const val CAP_MARGIN_MS = 10 * 60_000L

    /** Safety margin held off [TTL_MS], narrower than the cap's. */
    const val TTL_MARGIN_MS = 1 * 60_000L

    /**
     * Renew when at least this much time has passed since the last extend — one
     * extend per ~12 min, which stays inside the 15 min TTL. The gap under the
     * TTL absorbs ordinary clock skew and the distance to the request.
     */
    const val EXTEND_AFTER_MS = 12 * 60_000L

    /**
     * [Verdict.Reuse] the grant, [Verdict.ExtendFirst] it, or [Verdict.Drop] it.
     *
     * Binding first: a token minted for another account, deck, or version is
     * unusable, so it is dropped and never touches the network.
     *
     * Nothing is offerable at all unless the grant has been touched by an extend
     * since it was minted.
     */
    fun verdict(
        grant: HeldGrant,
        deckId: String,
        versionId: String,
        account: String?,
        /** The host the grant's URL must be on; null when there is nothing to compare. */
        artifactHost: String?,
        nowMs: Long,
        /** The scheme the grant's URL must use; null when there is nothing to compare. */
        artifactScheme: String? = null
    ): Verdict {
        if (grant.deckId != deckId || grant.versionId != versionId) return Verdict.Drop
        // An absent or empty account never matches, even against a grant stored with the same
        // value.
        if (account.isNullOrEmpty() || grant.account != account) return Verdict.Drop
        // A URL that does not parse is dropped, not retried.
        val url = (grant.url.toHttpUrlOrNull()) ?: return Verdict.Drop
        // The exact scheme is pinned, not just the host.
        if ((url.scheme != "https" && url.scheme != "http") ||
            (artifactScheme != null && url.scheme != artifactScheme)
        ) return Verdict.Drop
        // Hosts are compared exactly, with no subdomain matching.
        if (artifactHost != null && url.host != artifactHost) return Verdict.Drop
        // The path carries the deck version, so a grant minted for another
        // version must not carry the reader into it.
        if (versionOf(url, deckId) != versionId) return Verdict.Drop
        // Eligibility needs at least one extend to have vouched for this grant
        // since it was minted.
        if (grant.lastExtendedAtMs < grant.mintedAtMs) return Verdict.Drop
        // The wall clock moved backwards under a held grant: the age below would
        // go negative, so by it the grant would never expire or come due for
        // renewal.
        if (nowMs < grant.lastExtendedAtMs) return Verdict.Drop
        // The cap wins over everything, with its margin applied.
        if (nowMs - grant.mintedAtMs >= (CAP_MS - CAP_MARGIN_MS)) return Verdict.Drop

        // Age runs from the last extend, not from mint. The mint time only feeds the 110-minute
        // cap above.
        val age = nowMs - grant.lastExtendedAtMs
        return when {
            // With these constants, an age of 14 minutes or more since the last extend drops the
            // grant. Ages from 12 up to 14 minutes need an extend first, and anything younger is
            // reused.
            age >= (TTL_MS - TTL_MARGIN_MS) -> Verdict.Drop
            age >= EXTEND_AFTER_MS -> Verdict.ExtendFirst
            else -> Verdict.Reuse
        }
    }

    /**
     * The deck version in a grant URL of the form `g/{token}/d/{deck}/{version}`,
     * or null.
     */
    fun versionOf(url: HttpUrl, deckId: String): String? {
        val segs = url.pathSegments
        if (segs.size < 5) return null
        if (segs[0] != "g" || !segs[1].startsWith("agr_")) return null
        // Segments after the version are allowed. An empty version gives null, which never equals
        // a versionId, so the grant is dropped.
        return segs[4].takeIf { segs[2] == "d" && segs[3] == deckId && it.isNotEmpty() }
    }

    /**
     * The token to offer an extend with, or null to offer nothing.
     *
     * Pre-filters exactly what [verdict] would reject, so a cap-dead or
     * version-mismatched grant never makes the doomed call that re-proves it dead.
     */
    fun offerableToken(grant: HeldGrant, account: String?, nowMs: Long): String? {
        // Passing the grant's own deck and version with no host means only the account, URL shape,
        // scheme, extend and clock rules can reject here. The caller's current deck is never
        // compared.
        if (verdict(grant, grant.deckId, grant.versionId, account, null, nowMs) == Verdict.Drop) {
            return null
        }
        // The token is taken from the path segments only.
        val seg = (grant.url.toHttpUrlOrNull())?.pathSegments?.getOrNull(1) ?: return null
        // Repeats the agr_ check that versionOf already passed, and adds a 64-character ceiling on
        // the offered token.
        return seg.takeIf { it.startsWith("agr_") && it.length <= MAX_TOKEN_LENGTH }
    }

    /**
     * Whether a fetch was authorized by the grant it read under: the same URL,
     * the same version, and no extend after the fetch.
     */
    fun honoured(grant: HeldGrant, detailUrl: HttpUrl, versionId: String, fetchedAtMs: Long): Boolean =
        grant.url == detailUrl.toString() && grant.versionId == versionId &&
            fetchedAtMs >= grant.lastExtendedAtMs

    private const val MAX_TOKEN_LENGTH = 64
}
