/*
 * Serializable holder for access, view and live URL strings; each defaults to null, so absent
 * fields still decode.
 */
package com.bellavan.cue.ui.share

import kotlinx.serialization.Serializable

@Serializable
data class DeckPublishResponse(
    val access: String? = null,
    val viewUrl: String? = null,
    val liveUrl: String? = null,
)
