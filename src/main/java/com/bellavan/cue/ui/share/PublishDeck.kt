/*
 * Suspending wrapper that only forwards to the model's publish; exceptions propagate.
 */
package com.bellavan.cue.ui.share

suspend fun publishDeck(model: DeckShareModel) {
    model.publish()
}
