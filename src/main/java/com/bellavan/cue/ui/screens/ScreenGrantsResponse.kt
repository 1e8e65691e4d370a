/*
 * Serializable holder for screen grants; a missing field decodes as an empty list.
 */
package com.bellavan.cue.ui.screens

import com.bellavan.cue.ui.present.ScreenGrant
import kotlinx.serialization.Serializable

@Serializable
data class ScreenGrantsResponse(val grants: List<ScreenGrant> = emptyList())
