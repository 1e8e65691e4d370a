package com.bellavan.cue.ui.live

/**
 * The viewer's caption-language selection.
 */
sealed interface CaptionChoice {
    /** Follow the default. */
    data object Auto : CaptionChoice

    /** Show this language code. */
    data class Lang(val code: String) : CaptionChoice

    /** Captions off. */
    data object Off : CaptionChoice
}
