/*
 * Calls the model's revoke directly with grant.email, rather than requestRevoke.
 */
package com.bellavan.cue.ui.share

suspend fun revokeGrant(model: DeckShareModel, grant: Grant) {
    model.revoke(grant.email)
}
