package com.bellavan.cue.ui.theme

import androidx.compose.ui.graphics.Color

/** Cue palette. Hard-coded dark always. */
object CueColors {
    /**
     * All alpha bytes are FF, so every color is fully opaque.
     */
    val house   = Color(0xFF0E0F13)
    val stage   = Color(0xFF16181F)
    val ivory   = Color(0xFFECE9E2)
    val dim     = Color(0xFF8C8F9C)
    val faint   = Color(0xFF5C5F6B)
    val tally   = Color(0xFFFF4F30)
    val prompt  = Color(0xFF86A6FF)
    val okGreen = Color(0xFF9BC49A)

    // Names some screens read, each standing for a colour above.
    /** Plain house fill behind screens and thumbnails. */
    val house_0d7 = house
    /** Dot of a published (live) deck, green as in StatusBadge. */
    val live = okGreen
    /** The accent of a draft and its publish button. */
    val justisedTally = tally
    /** Text on a tally fill (the theme's onError). */
    val canvas = house
    /** Recessed field fill inside a card. */
    val bg = house
    /** The thin border of a field, as SlideSheet draws it. */
    val hairline = faint.copy(alpha = 0.35f)
    /** A lost-signal glyph. */
    val signal = dim
}
