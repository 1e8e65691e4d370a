/*
 * Snapshot of one beacon event's phase, slide position, slide count and language.
 */
package com.bellavan.cue.core

data class ViewBeaconEvent(
    val phase: ViewBeaconPhase,
    val position: Int,
    val count: Int,
    val lang: String?,
)
