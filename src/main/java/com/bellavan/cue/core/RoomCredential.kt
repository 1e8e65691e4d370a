package com.bellavan.cue.core

/** A minted access token and client id, with the wall-clock it was obtained and expires. */
data class RoomCredential(
    val token: String,
    val clientId: String,
    val mintedAtMs: Double,
    val expiresAtMs: Double,
) {
    /**
     * Expiry is anchored to the local nowMs, so it always falls between 5s and 5min after minting,
     * whatever clock the server used.
     */
    companion object {
        /** Build from a mint response's `exp` (Unix SECONDS), bounded by the policy, anchored at [nowMs]. */
        fun from(token: String, clientId: String, expSeconds: Double?, nowMs: Double): RoomCredential =
            RoomCredential(
                token = token,
                clientId = clientId,
                mintedAtMs = nowMs,
                expiresAtMs = nowMs + RoomCredentialPolicy.lifetimeMs(expSeconds, nowMs),
            )
    }
}
