package com.bellavan.cue.ui.share

import com.bellavan.cue.core.CueApi

/**
 * Client for a deck's per-person access grants: list, upsert and revoke
 * the people access list for a deck.
 */
class DeckGrantsApi(private val api: CueApi) {

    /** `GET /api/decks/[id]/grants`. */
    suspend fun list(deckId: String): GrantsResponse =
        decodeGrantsResponse(api.json, api.getText("/api/decks/$deckId/grants"))

    /**
     * `POST /api/decks/[id]/grants` — upsert a gated grant, setting the
     * person's `rung`. Returns the refreshed access list.
     */
    suspend fun upsert(deckId: String, email: String, rung: GrantRung, notify: Boolean? = null): GrantsResponse =
        upsert(deckId, GrantUpsertBody.forRung(email, rung, notify = notify))

    /** Upsert with the full [GrantUpsertBody], returning the refreshed access list. */
    suspend fun upsert(deckId: String, body: GrantUpsertBody): GrantsResponse =
        decodeGrantsResponse(api.json, api.postText("/api/decks/$deckId/grants", body.encode()))

    /** `DELETE /api/decks/[id]/grants?email=` — revoke a person's grant in
     *  one round-trip, returning the refreshed access list. */
    suspend fun revoke(deckId: String, email: String): GrantsResponse =
        decodeGrantsResponse(api.json, api.deleteText(grantRevokePath(deckId, email)))
}
