package com.bellavan.cue.ui.present

import com.bellavan.cue.R
import com.bellavan.cue.core.CueScanResult
import com.bellavan.cue.core.UiText

/**
 * Pure classification of a raw scanner reading for the Screens section.
 */
internal object ScreensScan {

    sealed interface Outcome {
        /** An ownership code to exchange. */
        data class Ownership(val code: String) : Outcome

        /** A cast QR whose nonce is claimed. */
        data class Claim(val nonce: String) : Outcome

        /** Any other reading; ignored. */
        data object Ignore : Outcome
    }

    /**
     * Only AddScreen and Cast lead anywhere; any other CueScanResult, including newly added types,
     * falls through to Ignore.
     */
    fun classify(result: CueScanResult): Outcome = when (result) {
        is CueScanResult.AddScreen -> Outcome.Ownership(code = result.code)
        is CueScanResult.Cast -> Outcome.Claim(nonce = result.nonce)
        else -> Outcome.Ignore
    }

    /** Message shown when an ownership code is scanned. */
    val OWNERSHIP_MESSAGE: UiText = UiText.Res(R.string.present_screens_ownership_code)
}
