/*
 * Serializable response where every field has a default, so absent keys still decode.
 */
package com.bellavan.cue.ui.present

import kotlinx.serialization.Serializable

@Serializable
data class ScreenOwnResponse(
    val screenId: String = "",
    val label: String? = null,
    val displayName: String? = null,
)
