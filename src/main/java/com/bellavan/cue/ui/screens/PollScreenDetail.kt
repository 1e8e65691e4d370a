/*
 * Polls one screen's detail every ten seconds, waiting before the first poll, until the coroutine
 * is cancelled.
 */
package com.bellavan.cue.ui.screens

import kotlinx.coroutines.delay

internal suspend fun pollScreenDetail(
    model: ScreenFleetModel,
    screenId: String,
) {
    while (true) {
        delay(10_000)
        model.pollDetail(screenId)
    }
}
