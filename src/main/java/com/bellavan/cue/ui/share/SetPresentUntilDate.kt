/*
 * Forwards the grant with the date as ISO-8601 yyyy-MM-dd text from LocalDate.toString.
 */
package com.bellavan.cue.ui.share

import java.time.LocalDate

suspend fun setPresentUntil(model: DeckShareModel, grant: Grant, date: LocalDate) {
    model.setPresentUntil(grant, date.toString())
}
