/*
 * Sends the tier's wire value, not the tier itself, to applyAccess.
 */
package com.bellavan.cue.ui.share

suspend fun applyAccess(model: DeckShareModel, tier: AccessTier) {
    model.applyAccess(tier.wire)
}
