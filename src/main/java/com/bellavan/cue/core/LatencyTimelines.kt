package com.bellavan.cue.core

import android.os.Build
import android.os.SystemClock
import android.os.Trace
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.HashMap

/**
 * The in-process latency recorder.
 *
 * Holds one live run per kind, identified by (kind, deckId). All state mutates
 * under a lock — a stray call resolves to a no-op, never a corrupted timeline.
 * Observability must never throw; the sinks are best-effort by construction.
 *
 * Marks take effect only while their run is live — no-ops when the run's deck
 * doesn't match or the run is already complete.
 */
class LatencyTimelines(
    private val clock: () -> Long = { SystemClock.elapsedRealtime() },
    private val sink: Sink = AndroidSink,
) {
    interface Sink {
        /** A mark was stamped ([mark]); the timeline's async section opens at
         *  Tap and closes at its final mark. */
        fun marked(timeline: LatencyTimeline, mark: LatencyTimeline.Mark)

        /** The final mark arrived — the journey is complete, log the breakdown. */
        fun completed(timeline: LatencyTimeline)
    }

    private val current = HashMap<LatencyTimeline.Kind, LatencyTimeline>()

    /** Most recently published timelines. */
    private val _lastOpen = MutableStateFlow<LatencyTimeline?>(null)
    val lastOpen: StateFlow<LatencyTimeline?> = _lastOpen.asStateFlow()
    private val _lastPresent = MutableStateFlow<LatencyTimeline?>(null)
    val lastPresent: StateFlow<LatencyTimeline?> = _lastPresent.asStateFlow()

    /** The tap. Starts a new run for [kind]; with [reuseIfFresh], an incomplete
     *  run for the same deck started within [REUSE_WINDOW_MS] is kept instead. */
    @Synchronized
    fun begin(kind: LatencyTimeline.Kind, deckId: String, reuseIfFresh: Boolean = false) {
        // elapsedRealtime is monotonic, so deltas stay correct when the wall clock changes.
        val now = clock()
        val prior = current[kind]
        // Re-begin window example: a tap at 10000 and a re-begin at 14999 keep the old run, with
        // no new Tap and no sink call. A re-begin at 15001 replaces the old run, and the old run
        // never gets completed().
        if (reuseIfFresh && prior != null && prior.deckId == deckId &&
            !prior.isComplete && now - prior.startedAtMs <= REUSE_WINDOW_MS
        ) return
        val id = LatencyTimeline(kind, deckId, startedAtMs = now)
            .marked(LatencyTimeline.Mark.Tap, now)
        current[kind] = id
        // begin does not publish, so lastOpen and lastPresent keep showing the earlier run until
        // this one gets a mark or a source.
        sink.marked(id, LatencyTimeline.Mark.Tap)
    }

    /** A stage completed. No-op without a live same-deck run. */
    @Synchronized
    fun mark(kind: LatencyTimeline.Kind, deckId: String, mark: LatencyTimeline.Mark) {
        val run = current[kind]?.takeIf { it.deckId == deckId && !it.isComplete } ?: return
        // Returning before the sink keeps a repeated mark from emitting a second trace event, such
        // as ending the async section twice.
        if (run.marks.containsKey(mark)) return
        val updated = run.marked(mark, clock())
        current[kind] = updated
        sink.marked(updated, mark)
        publish(updated)
        // Fires at most once per run, because completed runs are rejected at the takeIf above.
        if (updated.isComplete) sink.completed(updated)
    }

    @Synchronized
    fun source(kind: LatencyTimeline.Kind, deckId: String, source: LatencyTimeline.Source) {
        // Unlike mark, this does not check completion, so a source arriving late is still recorded
        // and republished.
        val run = current[kind]?.takeIf { it.deckId == deckId } ?: return
        val updated = run.sourced(source)
        current[kind] = updated
        publish(updated)
    }

    /** The live run for [kind], if any. */
    @Synchronized
    fun current(kind: LatencyTimeline.Kind): LatencyTimeline? = current[kind]

    private fun publish(run: LatencyTimeline) {
        when (run.kind) {
            LatencyTimeline.Kind.Open -> _lastOpen.value = run
            LatencyTimeline.Kind.Present -> _lastPresent.value = run
        }
    }

    object AndroidSink : Sink {
        override fun marked(timeline: LatencyTimeline, mark: LatencyTimeline.Mark) {
            if (Build.VERSION.SDK_INT >= 29) {
                val name = "cue.${timeline.kind.wire}"
                // The cookie comes from startedAtMs, which every copy keeps. The begin and end
                // calls therefore get the same cookie, even if the Int truncation wraps.
                val cookie = timeline.startedAtMs.toInt()
                // Trace failures are swallowed so observability never throws into the caller.
                runCatching {
                    if (mark == LatencyTimeline.Mark.Tap) Trace.beginAsyncSection(name, cookie)
                    if (mark == timeline.finalMark) Trace.endAsyncSection(name, cookie)
                }
            }
        }

        override fun completed(timeline: LatencyTimeline) {
            runCatching { Log.i(TAG, timeline.summary()) }
        }
    }

    companion object {
        /** How long after its tap an incomplete run may be joined by a re-begin. */
        const val REUSE_WINDOW_MS = 5000L

        /** Log tag — filter `adb logcat -s cueLatency`; each completed run
         *  logs one line with its mark breakdown. */
        const val TAG = "cueLatency"
    }
}
