package com.bellavan.cue.core

import kotlinx.serialization.Serializable

/**
 * JSON body of an audience token request — `{deckId, room, role, shareKey, client}`.
 * `shareKey` and `client` are optional and left out when null.
 */
@Serializable
data class AudienceTokenRequest(
    val deckId: String,
    val room: String,
    val role: String,
    val shareKey: String? = null,
    /** Client platform tag; [of] sets it to [CLIENT] only when joining. */
    val client: String? = null,
) {
    /**
     * For example, of("d1", "r1", null, false) keeps shareKey and client at their null defaults,
     * so only deckId, room and role are sent.
     */
    companion object {
        /**
         * Every body built by [of] uses this role, though the constructor accepts any string.
         */
        const val ROLE: String = "viewer"

        /** Client platform tag sent by [of] when joining. */
        const val CLIENT: String = "android"

        /** The viewer body for a [deckId]/[room]; `client` is [CLIENT] only when [joining]. */
        fun of(deckId: String, room: String, shareKey: String?, joining: Boolean): AudienceTokenRequest =
            AudienceTokenRequest(
                deckId = deckId,
                room = room,
                role = ROLE,
                shareKey = shareKey,
                client = if (joining) CLIENT else null,
            )
    }
}
