package com.bellavan.cue.core.offline

import kotlinx.serialization.Serializable

/**
 * The manifest of a downloadable tier: a deck version's text files and its
 * media entries.
 */
@Serializable
data class OfflineManifest(
    val deckId: String,
    val versionId: String,
    val kind: String = "deck",
    val title: String = "",
    val languages: List<String> = emptyList(),
    val access: String = "gated",
    val files: List<StoreFile> = emptyList(),
    val base: String = "",
    val media: List<TierMediaEntry> = emptyList(),
) {
    /**
     * The media entries usable by the store: a store path accepted by
     * [OfflineStoreLogic.mediaPath], an http(s) URL, a non-empty sha256 and a
     * non-negative size. Entries that don't qualify are skipped; duplicate
     * paths keep the first entry.
     */
    val mediaFiles: List<Pair<StoreFile, String>>
        get() = media.mapNotNull { entry ->
            val path = OfflineStoreLogic.mediaPath(entry.key) ?: return@mapNotNull null
            if (!(entry.url.startsWith("https://") || entry.url.startsWith("http://"))) return@mapNotNull null
            if (entry.sha256.isEmpty() || entry.bytes < 0) return@mapNotNull null
            // The hash is lowercased so later hex comparisons ignore case.
            StoreFile(path, entry.bytes, entry.sha256.lowercase()) to entry.url
        }.distinctBy { it.first.path }

    /** Total bytes — text files plus resolvable media. */
    val totalBytes: Long
        get() = files.sumOf { it.bytes } + mediaFiles.sumOf { it.first.bytes }
}
