/*
 * Same call as the first-row helper: suspends on the model's addPerson.
 */
package com.bellavan.cue.ui.share

suspend fun addPersonFromThirdRow(model: DeckShareModel) {
    model.addPerson()
}
