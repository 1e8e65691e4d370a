package com.bellavan.cue.core

import com.bellavan.cue.R
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Turns server text and thrown errors into text that is safe to show to the user.
 */
object UserFacingError {

    /**
     * Whole words only, case-insensitive: "Plans" and "BETA" match, but "professional" or
     * "alphabet" do not, because \b requires a word boundary.
     */
    private val DENY =
        Regex(
            "\\b(pro|plans?|upgrade|subscribe|subscription|purchase|billing|payment|on the web|alpha|beta)\\b",
            RegexOption.IGNORE_CASE,
        )

    val throttled: UiText get() = UiText.Res(R.string.common_throttled)

    /** False when the text mentions any of the words in [DENY]. */
    fun isSafeToShow(text: String): Boolean = !DENY.containsMatchIn(text)

    /**
     * Returns the trimmed [text] when it's non-empty and safe to show; otherwise [fallback].
     * Caller picks the localized fallback (so it matches the action).
     */
    fun serverText(text: String?, fallback: UiText): UiText {
        val t = text?.trim().orEmpty()
        // Whitespace-only or null text counts as empty and falls back, as does text matching a
        // denied word.
        if (t.isNotEmpty() && isSafeToShow(t)) return UiText.Raw(t)
        return fallback
    }

    /**
     * Resolves a thrown error to safe display text. Only [CueApiException]
     * can contribute server text; any other throwable yields [fallback].
     */
    fun message(error: Throwable, fallback: UiText): UiText {
        val api = error as? CueApiException ?: return fallback
        return when (api.status) {
            // A 403 always shows the caller's fallback, even when the server sent a message.
            403 -> fallback // never derived from server text
            // Rate limiting always shows the shared throttled text; the server message and caller
            // fallback are ignored.
            429 -> throttled
            else -> serverText(api.serverMessage, fallback)
        }
    }
}
