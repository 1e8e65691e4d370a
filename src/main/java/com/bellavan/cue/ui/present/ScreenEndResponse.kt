/*
 * Serializable reply with an optional ok flag, which decodes as null when absent from input.
 */
package com.bellavan.cue.ui.present

import kotlinx.serialization.Serializable

@Serializable
data class ScreenEndResponse(val ok: Boolean? = null)
