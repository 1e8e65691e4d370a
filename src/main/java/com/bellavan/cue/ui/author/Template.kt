package com.bellavan.cue.ui.author

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A starter template. Only [slug] is always set; the serialized `title` field is used for
 * display when present, otherwise the slug stands in for it.
 */
@Serializable
data class Template(
    val slug: String = "",
    @SerialName("title") private val titleOrNull: String? = null,
) {
    /** Human-facing label: the template's own title when present, otherwise its slug. */
    val title: String get() = titleOrNull ?: slug
}
