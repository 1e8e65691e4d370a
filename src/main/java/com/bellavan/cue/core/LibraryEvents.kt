package com.bellavan.cue.core

import kotlinx.serialization.decodeFromString

/**
 * Decodes one SSE frame into a [LibraryEvent], or null if it isn't a `library` event or its payload
 * doesn't decode. A missing or empty `reason` becomes "unknown"; a missing or empty `deckId`
 * becomes null (a library-level, not deck-scoped, event).
 */
fun libraryEventFrom(frame: SSEFrame): LibraryEvent? {
    // Frames with any other event name, or none, are ignored.
    if (frame.event != "library") return null
    val payload = try {
        // A frame whose data fails to decode is dropped alone; later frames still arrive.
        roomJson.decodeFromString<LibraryEventPayload>(frame.data)
    } catch (e: Exception) {
        // Malformed frame — surface nothing rather than crash the stream.
        return null
    }
    return LibraryEvent(
        reason = payload.reason?.takeIf { it.isNotEmpty() } ?: "unknown",
        deckId = payload.deckId?.takeIf { it.isNotEmpty() },
        at = payload.at,
    )
}
