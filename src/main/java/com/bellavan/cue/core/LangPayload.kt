package com.bellavan.cue.core

import kotlinx.serialization.Serializable

/** Serializable payload carrying a language tag. */
@Serializable
internal data class LangPayload(val lang: String? = null)
