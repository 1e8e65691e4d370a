package com.bellavan.cue.ui.author

import kotlinx.serialization.Serializable

/**
 * A template's own source files, keyed by path.
 */
@Serializable
data class TemplateSourceResponse(
    val files: Map<String, String> = emptyMap(),
)
