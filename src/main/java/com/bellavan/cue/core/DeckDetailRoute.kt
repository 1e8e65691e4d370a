package com.bellavan.cue.core

import java.net.URLEncoder

// Path of the deck detail request. `?versions=latest` asks for just the live version;
// `held=` is appended, URL-encoded, only when a non-empty value is given.
object DeckDetailRoute {
    fun path(deckId: String, held: String? = null): String {
        val base = "/api/decks/$deckId?versions=latest"
        // An empty held is treated like null, so no bare `&held=` is appended.
        return if (held.isNullOrEmpty()) base else "$base&held=${URLEncoder.encode(held, "UTF-8")}"
    }
}
