/*
 * Suspends while the model's loadGrants runs, with no handling of its own.
 */
package com.bellavan.cue.ui.share

suspend fun loadGrants(model: DeckShareModel) {
    model.loadGrants()
}
