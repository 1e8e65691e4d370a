/*
 * Three kinds of bridge message: a parsed report payload, or raw JSON tagged as a response or a
 * suggestion.
 */
package com.bellavan.cue.ui.viewer

internal sealed interface DeckBridgeMessage {

    data class Report(val payload: DeckReportPayload) : DeckBridgeMessage

    data class Respond(val json: String) : DeckBridgeMessage

    data class Suggest(val json: String) : DeckBridgeMessage
}
