/*
 * Suspends on the model's rotateLink; nothing beyond the model is needed.
 */
package com.bellavan.cue.ui.share

suspend fun rotateLink(model: DeckShareModel) {
    model.rotateLink()
}
