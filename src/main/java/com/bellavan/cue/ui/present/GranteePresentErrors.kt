package com.bellavan.cue.ui.present

import com.bellavan.cue.R
import com.bellavan.cue.core.CueApiException

/**
 * Maps grantee-present failures to localized message resources. Only
 * [CueApiException] statuses map to a specific message; anything else falls
 * back to the caller-supplied catch-all.
 */
object GranteePresentErrors {

    /**
     * The message resource for [error]; [fallback] when the error is not a
     * [CueApiException] or its status has no specific message.
     */
    fun messageRes(
        error: Throwable,
        fallback: Int = R.string.grantee_present_failed,
    ): Int = when ((error as? CueApiException)?.status) {
        // Both statuses share one message; a non-API error has a null status and falls through to
        // the fallback.
        410, 404 -> R.string.grantee_present_gone
        403 -> R.string.grantee_present_forbidden
        // 401 reuses the forbidden message rather than having its own.
        401 -> R.string.grantee_present_forbidden
        429 -> R.string.grantee_present_rate_limited
        else -> fallback
    }
}
