/*
 * Holds a session's user, expiry string and preferences, each optional.
 */
package com.bellavan.cue.core

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so fields absent from serialized input decode as null.
 */
@Serializable
data class SessionInfo(val user: SessionUser? = null, val expires: String? = null, val prefs: UserPrefs? = null)
