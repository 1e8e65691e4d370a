/*
 * Forwards an add-person action straight to the model's addPerson, passing nothing else.
 */
package com.bellavan.cue.ui.share

suspend fun addPersonFromFirstRow(model: DeckShareModel) {
    model.addPerson()
}
