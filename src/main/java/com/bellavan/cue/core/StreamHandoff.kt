package com.bellavan.cue.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Defers retiring the old stream until [settle] is called or [fallbackMs]
 * elapses, whichever comes first. Starting a new handoff settles any
 * pending one.
 */
class StreamHandoff(
    private val scope: CoroutineScope,
    private val fallbackMs: Long,
) {
    private var retireOld: (() -> Unit)? = null
    private var timeout: Job? = null
    private val lock = Any()

    fun begin(retireOld: () -> Unit) {
        // Runs any earlier retire instead of overwriting and losing it.
        settle()
        synchronized(lock) {
            this.retireOld = retireOld
        }
        // Started outside the lock, so settle can run before the job is stored below.
        val job = scope.launch {
            delay(fallbackMs)
            settle()
        }
        synchronized(lock) {
            // Already settled before the timer was stored: the timer is not needed.
            if (this.retireOld != null) {
                timeout = job
            } else {
                job.cancel()
            }
        }
    }

    /** Cancels the fallback timer and runs the pending retire, if any. */
    fun settle() {
        // Taking and clearing both under the lock makes each retire run at most once.
        val (job, retire) = synchronized(lock) {
            val pending = timeout to retireOld
            timeout = null
            retireOld = null
            pending
        }
        job?.cancel()
        // Invoked outside the lock so the callback never runs while holding it.
        retire?.invoke()
    }

    val isPending: Boolean
        get() = synchronized(lock) { retireOld != null }

    companion object {
        const val FALLBACK_MS = 8000L
    }
}
