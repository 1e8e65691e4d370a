package com.bellavan.cue.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The imperative shell for the presenter heartbeat.
 *
 * Beat while visible, silence while hidden. On transitions it sends an
 * immediate beat rather than waiting for the next tick, and that send —
 * plus every tick — is serialized against the others, so overlapping beats can
 * never reorder a hidden=true behind a hidden=false. Ticks use a try-lock: a
 * tick that arrives while another send is in flight is skipped, never queued.
 *
 * The scheduler fires nothing until [visible] is called.
 */
class PresenterBeatScheduler(
    scope: CoroutineScope,
    private val intervalMs: Long = PresenterBeatPolicy.INTERVAL_MS,
    private val sleep: suspend (Long) -> Unit = { delay(it) },
    /** One beat send; the argument tells whether the presenter is hidden. */
    private val send: suspend (hidden: Boolean) -> Unit,
) {
    @Volatile
    private var ticker: Job? = null
    // A supervisor child of the caller's job: cancelling the caller stops all beats, but one
    // failed send doesn't cancel the others.
    private val parent = SupervisorJob(scope.coroutineContext[Job])
    // Adding parent makes every launch its child, which is what stop() cancels.
    private val beatScope = CoroutineScope(scope.coroutineContext + parent)
    private val order = Mutex()

    val isTicking: Boolean
        get() = ticker?.isActive == true

    fun visible() {
        // Cancelled first so repeated visible() calls never leave two tick loops.
        ticker?.cancel()
        ticker = null
        transition(hidden = false)
        ticker = beatScope.launch {
            while (isActive) {
                // Sleep comes first because the transition already sent the immediate beat.
                sleep(intervalMs)
                tick()
            }
        }
    }

    fun hidden() {
        ticker?.cancel()
        ticker = null
        transition(hidden = true)
    }

    /** Teardown: stops ticking and cancels all pending sends. */
    fun stop() {
        ticker?.cancel()
        ticker = null
        // cancelChildren keeps parent itself active, so visible() after stop() can launch again.
        parent.cancelChildren()
    }

    private fun transition(hidden: Boolean) {
        beatScope.launch {
            order.withLock { send(hidden) }
        }
    }

    private fun tick() {
        // A tick missed behind an in-flight send is a gap, not a backlog.
        if (!order.tryLock()) return
        // ATOMIC: the coroutine always starts, so the held lock is always
        // released, even if the scope is cancelled before it runs.
        beatScope.launch(start = CoroutineStart.ATOMIC) {
            try {
                send(false)
            } finally {
                order.unlock()
            }
        }
    }
}
