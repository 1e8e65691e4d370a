/*
 * Holds a serializable deck record whose optional fields default to null, with pin state read
 * through a non-null view and changed by copying.
 */
package com.bellavan.cue.core

import kotlinx.serialization.Serializable

@Serializable
data class Deck(
    val id: String,
    val slug: String,
    /** Decoded through [ResolvedTitleSerializer] into a plain string. */
    @Serializable(with = ResolvedTitleSerializer::class)
    val title: String,
    val status: String,
    val kind: String,
    val thumbUrl: String? = null,
    val access: String? = null,
    val languages: List<String>? = null,
    val tags: List<String>? = null,
    val updatedAt: String? = null,
    val pinned: Boolean? = null,
    val pinnedAt: String? = null,
) {
    /**
     * A missing pin flag counts as unpinned.
     */
    val isPinned: Boolean get() = pinned ?: false

    /**
     * Both pin fields are replaced together, so passing null for either clears it on the copy.
     */
    fun withPin(pinned: Boolean?, pinnedAt: String?): Deck =
        copy(pinned = pinned, pinnedAt = pinnedAt)

    companion object {
        // Builds a published deck carrying only the given id, with empty slug and title.
        fun stub(id: String) = Deck(id = id, slug = "", title = "", status = "published", kind = "deck")
    }
}
