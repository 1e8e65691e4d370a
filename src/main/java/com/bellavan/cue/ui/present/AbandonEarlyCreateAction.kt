package com.bellavan.cue.ui.present

import com.bellavan.cue.core.PresentationResponse
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Deferred

/**
 * Waits for an abandoned early create and revokes the
 * presentation it produced, if it produced one.
 */
internal suspend fun PresentModel.abandonEarlyCreate(early: Deferred<Result<PresentationResponse>>) {
    val id = try {
        early.await().getOrNull()?.presentationId
    } catch (e: CancellationException) {
        null
    }
    // A cancelled or failed create and an empty or null id all revoke nothing.
    if (!id.isNullOrEmpty()) revokePresentation(id)
}
