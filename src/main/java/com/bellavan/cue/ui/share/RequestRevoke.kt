/*
 * Passes only the grant's email, not the grant, to requestRevoke.
 */
package com.bellavan.cue.ui.share

suspend fun requestRevoke(model: DeckShareModel, grant: Grant) {
    model.requestRevoke(grant.email)
}
