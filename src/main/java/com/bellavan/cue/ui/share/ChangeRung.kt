/*
 * Passes the grant and new rung unchanged to the model's changeRung.
 */
package com.bellavan.cue.ui.share

suspend fun changeRung(model: DeckShareModel, grant: Grant, rung: GrantRung) {
    model.changeRung(grant, rung)
}
