package com.bellavan.cue.core.update

import com.bellavan.cue.core.UiText

/** Update failure with a user-facing message; [retryable] lets the download worker retry with backoff. */
class UpdateException(
    val userMessage: UiText,
    cause: Throwable? = null,
    val retryable: Boolean = false,
) : Exception(userMessage.toString(), cause)
