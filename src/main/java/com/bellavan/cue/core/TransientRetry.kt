package com.bellavan.cue.core

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * Client-side retry for transient failures: any [IOException] and 5xx server errors.
 * By default retries up to 3 times with 0.5s → 1.5s → 3s delays.
 *
 * EXPLICITLY EXCLUDES:
 * - CancellationException (must always propagate)
 * - CueApiException outside 5xx (not transient)
 * - Any other error type
 */
object TransientRetry {

    val DELAYS_MS = listOf(500L, 1_500L, 3_000L)

    /** True only for an IOException or a 5xx server error. */
    fun isTransient(error: Throwable): Boolean = when {
        error is CancellationException -> false
        error is CueApiException -> error.status in 500..599
        error is IOException -> true
        else -> false
    }

    /**
     * Reason: Retry [block] once per entry of [delaysMs] on transient failures, sleeping
     * that entry's delay first. Immediately rethrows non-transient errors and
     * CancellationException. [delaysMs] and [sleep] are injectable.
     */
    suspend fun <T> run(
        delaysMs: List<Long> = DELAYS_MS,
        sleep: suspend (Long) -> Unit = { delay(it) },
        block: suspend () -> T,
    ): T {
        // With the default three delays the block runs at most four times: three tries each
        // followed by a sleep, then the final call below. An empty list means one call with no
        // retry.
        for (i in delaysMs.indices) {
            try {
                return block()
            } catch (ce: CancellationException) {
                // Rethrown before the generic catch so cancellation never triggers a sleep or
                // another attempt.
                throw ce
            } catch (e: Exception) {
                if (!isTransient(e)) throw e
                sleep(delaysMs[i])
            }
        }
        return block() // last attempt after all delays
    }
}
