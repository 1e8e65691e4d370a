package com.bellavan.cue.core

import okhttp3.HttpUrl

/**
 * A native OAuth start: the URL to open, the redirect URI, and the [state], [nonce] and
 * [verifier] the callback is checked against.
 */
public data class NativeAuthorizationRequest(
    public val startUrl: HttpUrl,
    public val redirectUri: String,
    public val state: String,
    public val nonce: String,
    public val verifier: String,
)
