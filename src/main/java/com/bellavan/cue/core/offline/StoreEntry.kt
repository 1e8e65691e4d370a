package com.bellavan.cue.core.offline

import java.time.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * A deck stored in the offline store, together with the files that belong to it.
 */
@Serializable
data class StoreEntry(
    val v: Int = 1,
    val deckId: String,
    val versionId: String,
    /** Kind of the stored entry; defaults to "deck". */
    val kind: String = "deck",
    val title: String = "",
    val languages: List<String> = emptyList(),
    val access: String = "gated",
    val files: List<StoreFile> = emptyList(),
    /** When fetch completed. */
    val fetchedAt: String,
    /** When this version was last verified. */
    val lastVerifiedAt: String,
    /** Local last-open time. null until first open. */
    val lastOpenedAt: String? = null,
    val admission: StoreAdmission,
    /** Optional encrypted data. */
    val encrypted: JsonElement? = null,
) {
    /**
     * Recomputed on each read; an entry with no files totals 0.
     */
    val totalBytes: Long get() = files.sumOf { it.bytes }

    /**
     * Stays null until the first open; like the other instants, it is parsed from the stored
     * string on every read rather than kept.
     */
    val lastOpenedInstant: Instant? get() = lastOpenedAt?.let { OfflineTime.instant(it) }
    val lastVerifiedInstant: Instant get() = OfflineTime.instant(lastVerifiedAt)
    val fetchedInstant: Instant get() = OfflineTime.instant(fetchedAt)

    /**
     * Exact string match, scanning files in order; duplicate paths still just give true.
     */
    fun contains(path: String): Boolean = files.any { it.path == path }
}
