package com.bellavan.cue.ui.present

import kotlinx.serialization.Serializable

/**
 * A screen's binding snapshot: the presenter's name and email, the bound deck
 * and its language. Every field is optional and defaults to null.
 */
@Serializable
data class ScreenBinding(
    val presenterName: String? = null,
    val presenterEmail: String? = null,
    val deckId: String? = null,
    val deckTitle: String? = null,
    val lang: String? = null,
)
