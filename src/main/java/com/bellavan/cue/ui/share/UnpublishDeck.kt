/*
 * Suspending wrapper that only forwards to the model's unpublish; exceptions propagate.
 */
package com.bellavan.cue.ui.share

suspend fun unpublishDeck(model: DeckShareModel) {
    model.unpublish()
}
