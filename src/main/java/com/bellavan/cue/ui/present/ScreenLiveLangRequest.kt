package com.bellavan.cue.ui.present

import kotlinx.serialization.Serializable

/**
 * Request to set a screen's live language; a null `lang` carries no language.
 */
@Serializable
data class ScreenLiveLangRequest(
    val screenId: String,
    val lang: String?
)
