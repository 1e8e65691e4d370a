/*
 * Serializable payload carrying one required screen identifier; decoding fails if it is missing.
 */
package com.bellavan.cue.ui.present

import kotlinx.serialization.Serializable

@Serializable
data class ScreenEndRequest(val screenId: String)
