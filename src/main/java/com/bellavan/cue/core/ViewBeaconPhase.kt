package com.bellavan.cue.core

/**
 * Beacon event kinds; each wire string is sent as the JSON "phase" field.
 */
enum class ViewBeaconPhase(val wire: String) {
    Open("open"),
    Progress("progress"),
    Lang("lang"),
    Close("close"),
}
