/*
 * Suspending wrapper calling the model's load with true; exceptions reach the caller.
 */
package com.bellavan.cue.ui.share

suspend fun reloadAfterShareFailure(model: DeckShareModel) {
    model.load(true)
}
