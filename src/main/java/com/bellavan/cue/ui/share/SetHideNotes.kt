/*
 * Passes the grant and hide flag straight through to setHideNotes.
 */
package com.bellavan.cue.ui.share

suspend fun setHideNotes(model: DeckShareModel, grant: Grant, hide: Boolean) {
    model.setHideNotes(grant, hide)
}
