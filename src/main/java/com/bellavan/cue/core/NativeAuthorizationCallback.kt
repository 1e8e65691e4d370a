package com.bellavan.cue.core

/** The native handoff credentials taken from the redirect URI. */
public data class NativeAuthorizationCallback(
    public val code: String,
    public val state: String,
)
