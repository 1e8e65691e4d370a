/*
 * Pairs a slide and step position with an integer seq.
 */
package com.bellavan.cue.ui.viewer

data class DeckDrive(val slideIndex: Int, val stepIndex: Int, val seq: Int)
