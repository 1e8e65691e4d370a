package com.bellavan.cue.core

import java.util.concurrent.CancellationException

/**
 * The live [DeckMediaSource]: answer slides fetched from the
 * `GET /api/decks/{id}/media-urls` route, with tier pinning via [DeckTierPolicy].
 *
 * Every failure (non-2xx, unreachable, decode failure) collapses to `null`;
 * only cancellation is rethrown.
 */
class NetworkDeckMediaSource(
    private val api: CueApi,
    private val deckId: String,
    private val credentials: ViewerCredentials,
    private val pins: Boolean,
    private val net: () -> MediaNetState,
    /** When false, no media URLs are requested at all. */
    private val answers: Boolean = true,
) : DeckMediaSource {

    override suspend fun mediaUrls(tier: String): DeckMediaUrls? {
        // Returns before building a URL, so no request goes out for an unknown tier.
        if (!answers || !MediaTiers.isTier(tier)) return null
        return try {
            val url = mediaUrlsUrl(api.resolve("/api/decks/$deckId/media-urls"), tier, credentials)
            val res = api.send(url, "GET", timeouts = CueApi.Timeouts.Command)
            // The body is parsed only for 2xx responses.
            if (res.code !in 200..299) null else DeckMediaUrls.parse(res.body, tier)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Any failure: route missing, network down, malformed body.
            null
        }
    }

    /**
     * `net()` is read only when pinning is enabled, and a human override is never claimed here.
     */
    override fun pinTier(reportedTier: String): String? =
        if (!pins) null else DeckTierPolicy.pin(stored = false, reportedTier = reportedTier, net = net())
}
