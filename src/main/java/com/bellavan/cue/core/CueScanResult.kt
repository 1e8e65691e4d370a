package com.bellavan.cue.core

import okhttp3.HttpUrl

/**
 * Outcome of [CueScan.parse] on scanned or pasted text: full URLs as well as
 * bare host/path text.
 */
sealed interface CueScanResult {
    data class Cast(val nonce: String) : CueScanResult
    data class AddScreen(val code: String) : CueScanResult
    /** Deck viewer URL `/view/{deckId}`. */
    data class View(val deckId: String, val url: HttpUrl) : CueScanResult
    /** Live room link for [deckId]. */
    data class Live(val deckId: String, val roomId: String, val shareKey: String?) : CueScanResult
    data object NotCueUrl : CueScanResult
    /**
     * Only for a recognised path whose host differs from the app origin.
     */
    data object DifferentHost : CueScanResult
    /**
     * Also returned for an add-screen link without a non-blank code.
     */
    data object MissingNonce : CueScanResult
    data object MissingRoom : CueScanResult
}
