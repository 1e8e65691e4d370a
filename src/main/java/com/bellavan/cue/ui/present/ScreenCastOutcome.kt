package com.bellavan.cue.ui.present

import com.bellavan.cue.R
import com.bellavan.cue.core.UiText
import com.bellavan.cue.core.UserFacingError

/**
 * What a cast attempt resolved to, decided purely from the server's HTTP status, its friendly
 * `message`, and the structured machine `code` the server stamps on conflict statuses (see
 * [CastRefusalCode]). Kept free of UI/Android types so the branch matrix is unit-testable on
 * the JVM.
 *
 * Branch precedence of `from(status, message, code)`:
 *   1. 2xx → `Success`.
 *   2. 409 → the structured [CastRefusalCode.from] wins first. Only when no refusal code is
 *      present does the substring-of-the-message branch run: "offline" → `Offline`,
 *      anything else → `InUse`.
 *   3. 403 + `needs_pro` → `NotEntitled`. The gate is the structured `code`, not the
 *      headline.
 *   4. 403 + "this screen" in the message → `NotYourScreen`.
 *   5. 403 (the remaining forbiddens) → `Forbidden`.
 *   6. 429 → `RateLimited`.
 *   7. everything else → `Failed(message)`.
 */
internal sealed interface ScreenCastOutcome {
    data object Success : ScreenCastOutcome

    /** The target screen is offline. */
    data object Offline : ScreenCastOutcome

    /** The target screen is already in use. */
    data object InUse : ScreenCastOutcome

    /** The presentation being cast has expired. */
    data object PresentationExpired : ScreenCastOutcome

    /** The screen has to be provisioned again before it can be cast to. */
    data object Reprovision : ScreenCastOutcome

    /** The screen's code has expired; a fresh code is needed. */
    data object CodeExpired : ScreenCastOutcome

    /** 403 needs_pro — the caller lacks the required entitlement. */
    data object NotEntitled : ScreenCastOutcome

    /** 403 whose message mentions "this screen": the screen belongs to someone else. */
    data object NotYourScreen : ScreenCastOutcome

    /** Any other 403. */
    data object Forbidden : ScreenCastOutcome

    /** 429 rate-limited. */
    data object RateLimited : ScreenCastOutcome

    /**
     * serverMessage is never null: it is empty when the server sent no message.
     */
    data class Failed(val serverMessage: String) : ScreenCastOutcome

    /**
     * The curated, translatable string this outcome surfaces, or null for [Success].
     * A [Failed] shows the server's message, falling back to the generic cast-failed string.
     */
    val text: UiText?
        get() = when (this) {
            Success -> null
            Offline -> UiText.Res(R.string.present_cast_offline)
            InUse -> UiText.Res(R.string.present_cast_in_use)
            PresentationExpired -> UiText.Res(R.string.present_cast_presentation_expired)
            Reprovision -> UiText.Res(R.string.present_cast_reprovision)
            // Shares the QR-expired string rather than a cast-specific one.
            CodeExpired -> UiText.Res(R.string.present_qr_expired)
            NotEntitled -> UiText.Res(R.string.present_screens_not_entitled)
            NotYourScreen -> UiText.Res(R.string.present_cast_not_your_screen)
            Forbidden -> UiText.Res(R.string.present_cast_forbidden)
            RateLimited -> UiText.Res(R.string.present_too_many_attempts)
            is Failed -> UserFacingError.serverText(serverMessage, UiText.Res(R.string.present_cast_failed))
        }

    companion object {
        /**
         * Maps an HTTP status, the server's message and its optional machine code to an
         * outcome; a recognised refusal code on a 409 takes precedence over the message.
         */
        fun from(status: Int, message: String?, code: String? = null): ScreenCastOutcome =
            when {
                // Any 2xx, such as 204, is Success, and the message and code are ignored.
                status in 200..299 -> Success
                status == 409 ->
                    // Structured refusal: route by the machine tag, not the English
                    // headline (i18n-safe).
                    CastRefusalCode.from(code)?.let { from(it) } ?: run {
                        // A null message counts as empty and the match ignores case. So a 409 with
                        // no recognised code and no "offline" in its message, even an empty one,
                        // is InUse.
                        val msg = (message ?: "").lowercase()
                        when {
                            "offline" in msg -> Offline
                            else -> InUse
                        }
                    }
                // This is checked before the message test, so a needs_pro 403 whose message
                // mentions "this screen" is still NotEntitled. The code match is exact and
                // case-sensitive.
                status == 403 && code == "needs_pro" -> NotEntitled
                status == 403 && "this screen" in (message ?: "").lowercase() -> NotYourScreen
                status == 403 -> Forbidden
                // The code is consulted only for 409 and 403.
                status == 429 -> RateLimited
                else -> Failed(message ?: "")
            }

        /** Routes the server's machine [CastRefusalCode] to its curated outcome. */
        fun from(refusal: CastRefusalCode): ScreenCastOutcome = when (refusal) {
            // There is no else branch, so a new CastRefusalCode entry fails compilation here until
            // it is mapped.
            CastRefusalCode.Offline -> Offline
            CastRefusalCode.InUse -> InUse
            CastRefusalCode.PresentationExpired -> PresentationExpired
            CastRefusalCode.Reprovision -> Reprovision
            CastRefusalCode.CodeExpired -> CodeExpired
        }
    }
}
