/*
 * Serializable owner record whose name and email are each null when absent.
 */
package com.bellavan.cue.ui.present

import kotlinx.serialization.Serializable

@Serializable
data class ScreenOwner(
    val name: String? = null,
    val email: String? = null,
)
