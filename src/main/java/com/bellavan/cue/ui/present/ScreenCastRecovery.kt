package com.bellavan.cue.ui.present

/** Decides whether a failed cast may still have reached the screen, so a retry is worth offering. */
internal object ScreenCastRecovery {
    /**
     * True only for a 409 without a recognised refusal code, -1, 408, 425 and any 5xx. Every other
     * status is false.
     */
    fun mayHaveLanded(status: Int, code: String? = null): Boolean =
        when (status) {
            // A recognised refusal code is a deterministic refusal; a code-less 409 may
            // have landed.
            409 -> CastRefusalCode.from(code) == null
            -1,
            408,
            425,
            -> true

            else -> status in 500..599
        }
}
