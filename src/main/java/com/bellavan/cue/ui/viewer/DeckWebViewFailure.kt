package com.bellavan.cue.ui.viewer

/** A way the deck's WebView can fail. */
sealed interface DeckWebViewFailure {
    /** The deck host answered with an error HTTP status. */
    data class HttpStatus(val code: Int) : DeckWebViewFailure

    /** The page failed to load; [code] is the WebView error code. */
    data class LoadFailed(val code: Int) : DeckWebViewFailure

    /** The WebView's render process was terminated. */
    data object ProcessTerminated : DeckWebViewFailure
}
