/*
 * Pairs a lang string with an integer seq.
 */
package com.bellavan.cue.ui.viewer

data class DeckLangDrive(val lang: String, val seq: Int)
