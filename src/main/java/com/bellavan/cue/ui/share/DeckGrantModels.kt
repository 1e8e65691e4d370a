/*
 * Decodes grant-list response bodies and builds the revoke path; DeckGrantsApi's list, upsert and
 * revoke all pass their responses through decodeGrantsResponse.
 */
package com.bellavan.cue.ui.share

import java.net.URLEncoder

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

fun decodeGrantsResponse(json: Json, body: String): GrantsResponse {
    val decoded = json.decodeFromString<GrantsResponse>(body)
    // Defensive: drop rows that lack an id or an email.
    return decoded.copy(grants = decoded.grants.filter { it.id.isNotEmpty() && it.email.isNotEmpty() })
}

/**
 * URLEncoder applies form encoding, so a space in the email becomes "+" and "@" becomes "%40".
 */
fun grantRevokePath(deckId: String, email: String): String =
    "/api/decks/$deckId/grants?email=" + URLEncoder.encode(email, "UTF-8")
