/*
 * Serializable request with a required code and an optional label that defaults to null.
 */
package com.bellavan.cue.ui.present

import kotlinx.serialization.Serializable

@Serializable
internal data class ScreenOwnRequest(
    val code: String,
    val label: String? = null,
)
