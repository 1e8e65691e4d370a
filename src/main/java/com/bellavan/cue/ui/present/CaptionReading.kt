package com.bellavan.cue.ui.present

import kotlinx.serialization.Serializable

/**
 * Which machine language a cue can be read to: counts per language, plus
 * `unreported` and `silent` counts where the language is not known.
 * Either one above zero means the language is unknown for someone.
 */
@Serializable
data class CaptionReading(
    val langs: Map<String, Int> = emptyMap(),
    val reported: Int = 0,
    val unreported: Int? = null,
    val silent: Int = 0,
) {
    /**
     * A null unreported count counts as zero, so unreported null with silent 0 gives false.
     */
    val hasUnknown: Boolean get() = maxOf(unreported ?: 0, silent) > 0
}
