package com.bellavan.cue.core.offline

/** What the store reports about itself with a manifest request (sent as query parameters). */
data class OfflineReport(
    /** Decks stored. */
    val stored: Int,
    /** Bytes stored. */
    val bytes: Long,
    /** Decks opened lately. */
    val opens: Int,
)

/** The network seam of the offline store: a deck's manifest, and the bytes of one file. */
interface OfflineTransport {
    suspend fun manifest(deckId: String, query: String, report: OfflineReport?): ManifestResult

    /** The body of a 200 answer; throws [OfflineStoreException.Io] otherwise. */
    suspend fun fetch(url: String): ByteArray
}
