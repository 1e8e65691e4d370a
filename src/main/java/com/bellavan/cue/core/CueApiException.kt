package com.bellavan.cue.core

/**
 * Thrown on a failed API response.
 *
 * The exception message is [serverMessage] when it is not blank, otherwise
 * `detail` when present, otherwise a generic message with the HTTP [status].
 */
class CueApiException(
    val status: Int,
    val serverMessage: String?,
    val code: String? = null,
    detail: String? = null,
    val reason: String? = null,
) : Exception(
    when {
        /**
         * A blank server message falls through to detail, then to the generic text with the HTTP
         * status.
         */
        !serverMessage.isNullOrBlank() -> serverMessage
        else -> detail ?: "Request failed (HTTP $status)."
    },
)
