/*
 * Serializable end request that requires a machine id; the room id may be omitted and defaults to
 * null.
 */
package com.bellavan.cue.ui.present

import kotlinx.serialization.Serializable

@Serializable
data class ScreenMachineEndRequest(val machineId: String, val roomId: String? = null)
