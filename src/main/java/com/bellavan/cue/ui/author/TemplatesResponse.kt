package com.bellavan.cue.ui.author

import kotlinx.serialization.Serializable

/**
 * Wrapper around a list of [Template]s.
 */
@Serializable
data class TemplatesResponse(
    val templates: List<Template> = emptyList(),
)
