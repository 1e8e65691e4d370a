/*
 * Serializable record of three optional strings; any field missing from input decodes as null.
 */
package com.bellavan.cue.ui.present

import kotlinx.serialization.Serializable

@Serializable
data class ScreenGrant(
    val granteeEmail: String? = null,
    val rights: String? = null,
    val expiresAt: String? = null,
)
