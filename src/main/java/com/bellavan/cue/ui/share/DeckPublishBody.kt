/*
 * Serializable body carrying a single optional access string that defaults to null.
 */
package com.bellavan.cue.ui.share

import kotlinx.serialization.Serializable

@Serializable
data class DeckPublishBody(
    val access: String? = null,
)
