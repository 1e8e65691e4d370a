package com.bellavan.cue.core

import com.bellavan.cue.core.offline.StoreEntry

/**
 * Media source for stored decks: serves only the media files stored locally
 * for the entry, and pins the tier via [DeckTierPolicy].
 */
class StoredDeckMediaSource(
    private val entry: StoreEntry,
) : DeckMediaSource {
    /**
     * Read once at construction; files stored later are not seen by this instance.
     */
    private val local = storedMediaUrls(entry)

    /** True when stored media files are available locally. */
    override val answerUnasked: Boolean get() = local.isNotEmpty()

    override suspend fun mediaUrls(tier: String): DeckMediaUrls? = if (local.isEmpty()) null else DeckMediaUrls(tier, local)

    override fun pinTier(reportedTier: String): String? {
        if (local.isEmpty()) return null
        return DeckTierPolicy.pin(
            true,
            reportedTier,
            MediaNetState(true, false, false, 0),
        )
    }
}
