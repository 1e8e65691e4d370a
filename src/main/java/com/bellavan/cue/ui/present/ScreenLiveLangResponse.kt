/*
 * Serializable response with one optional ok flag, left null when the field is absent.
 */
package com.bellavan.cue.ui.present

import kotlinx.serialization.Serializable

@Serializable
data class ScreenLiveLangResponse(val ok: Boolean? = null)
