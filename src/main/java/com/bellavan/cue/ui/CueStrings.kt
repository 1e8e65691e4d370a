/*
 * Exposes shared texts as composable getters, so each read looks up the string resource in the
 * current composition rather than holding a value fetched once.
 */
package com.bellavan.cue.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.bellavan.cue.R

/** Texts several screens show, read from the string resources. */
object CueStrings {
    val liveUnavailable: String @Composable get() = stringResource(R.string.live_cant_join_title)
    val liveUnavailableMsg: String @Composable get() = stringResource(R.string.live_failed_room_server)
    val liveBackToSession: String @Composable get() = stringResource(R.string.common_back)
}
