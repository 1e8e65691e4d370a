/*
 * Bundles four independent boolean flags; data-class equality compares all four.
 */
package com.bellavan.cue.ui.share

data class GrantCaps(val canComment: Boolean, val canPresent: Boolean, val canFork: Boolean, val canEdit: Boolean)
