package com.bellavan.cue.ui.present

import com.bellavan.cue.core.RoomCredential
import kotlinx.coroutines.flow.FlowCollector

/**
 * Carries a Listen credential into the model. A null
 * credential clears the client id; a non-empty client id
 * is recorded among the model's own participants.
 */
class ListenCredentialCollector(private val model: PresentModel) : FlowCollector<RoomCredential?> {
    override suspend fun emit(value: RoomCredential?) {
        // A null credential or null client id leaves an empty string, never null.
        model.clientId = value?.clientId.orEmpty()
        // Only non-empty ids are recorded, so clearing adds no entry.
        if (model.clientId.isNotEmpty()) model.ownParticipants.add(model.clientId)
    }
}
