/*
 * Backoff doubles from one second, so attempt 2 waits 4000 ms; statuses of zero or less, 409, 429
 * and 5xx are retryable.
 */
package com.bellavan.cue.ui.live

internal object ReadingReportPolicy {
    const val MAX_RETRIES = 5
    const val RETRY_BASE_MS = 1_000L

    fun delayMs(attempt: Int): Long = RETRY_BASE_MS shl attempt

    fun retryable(status: Int): Boolean =
        status <= 0 || status == 409 || status == 429 || status >= 500
}
