package com.bellavan.cue.ui.share

// Clears the grant's present-until limit.
suspend fun setPresentUntil(model: DeckShareModel, grant: Grant) {
    // Always passes null, so this function can never set a new limit.
    model.setPresentUntil(grant, null)
}
