package com.bellavan.cue.ui.live

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.bellavan.cue.core.RoomClient
import com.bellavan.cue.ui.LocalAppGraph

/**
 * The live audience route: builds the room's model for this deck, room and audience share key,
 * and shows the room. The model is torn down by [LiveAudienceRoom] when it leaves composition.
 */
@Composable
fun LiveAudienceScreen(deckId: String, roomId: String, audienceKey: String?, onClose: () -> Unit) {
    val graph = LocalAppGraph.current
    val scope = rememberCoroutineScope()
    val model = remember(deckId, roomId, audienceKey) {
        LiveAudienceModel(
            api = graph.api,
            config = graph.appConfig,
            roomClient = RoomClient(graph.httpClient, graph.commandsClient),
            deckId = deckId,
            roomId = roomId,
            shareKey = audienceKey,
            scope = scope,
            asksApi = graph.asksApi,
            askClients = graph.askClients,
        )
    }
    LiveAudienceRoom(model, onClose)
}
