package com.bellavan.cue.core

import com.bellavan.cue.R

/**
 * Pure helpers for the join-QR size preference. Two sizes: CORNER (the
 * compact default) and BIG. They cycle CORNER → BIG → hidden → CORNER,
 * so one control both picks the size and hides the code. The user-facing
 * labels are localized rows in [label]/[spokenLabel] (`core_join_qr_*`).
 */
object JoinQrSize {
    /** Compact QR. The default, and the fallback [normalize] returns for
     *  unknown values. */
    const val CORNER = "corner"

    /** Large QR. */
    const val BIG = "big"

    /** Anything that isn't BIG, including null, collapses to CORNER. */
    fun normalize(raw: String?): String =
        if (raw == BIG) BIG else CORNER

    /**
     * The size-toggle action model, a tri-option cycle:
     *   - currently hidden → reveal at CORNER,
     *   - currently CORNER → reveal at BIG,
     *   - anything else    → hide.
     *
     * `show = false` carries no `size`.
     */
    data class Command(val show: Boolean, val size: String?)

    /**
     * A size that isn't BIG counts as CORNER here, so a shown code with an unknown stored size
     * steps to BIG rather than hiding.
     */
    fun next(show: Boolean, size: String): Command = when {
        !show -> Command(show = true, size = CORNER)
        normalize(size) == CORNER -> Command(show = true, size = BIG)
        else -> Command(show = false, size = null)
    }

    /** Visual label for the current join-QR state. */
    fun label(show: Boolean, size: String): UiText = UiText.Res(when {
        // The hidden check comes first, so the stored size never affects the label while the code
        // is off.
        !show -> R.string.core_join_qr_off
        normalize(size) == BIG -> R.string.core_join_qr_big
        else -> R.string.core_join_qr_corner
    })

    /** Spoken label for the current join-QR state. */
    fun spokenLabel(show: Boolean, size: String): UiText = UiText.Res(when {
        // Kept in the same order as label so the spoken and visual texts always name the same
        // state.
        !show -> R.string.core_join_qr_spoken_off
        normalize(size) == BIG -> R.string.core_join_qr_spoken_big
        else -> R.string.core_join_qr_spoken_corner
    })
}
