package com.bellavan.cue.core

import kotlinx.serialization.Serializable

/** Request body carrying an optional token. */
@Serializable
internal data class ArtifactUrlExtendBody(val token: String? = null)
