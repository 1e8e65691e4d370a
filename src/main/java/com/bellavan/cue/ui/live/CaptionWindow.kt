package com.bellavan.cue.ui.live

import kotlin.math.max

/**
 * The pure, source-agnostic caption reducer plus display derivation: finals,
 * the live partial, language revisions of the newest final, and the
 * view→lang→canonical text fallback. Segments older than the last event are
 * dropped as stale.
 */
object CaptionWindow {
    /**
     * Once there are more finals than this, the oldest ones are dropped by takeLast in reduce.
     */
    const val MAX_FINAL_LINES: Int = 6

    /** Idle timeout in milliseconds. */
    const val IDLE_MS: Long = 12_000

    /** Pure: one event → next state. No view/UI logic; total + deterministic. */
    fun reduce(
        state: CaptionWindowState,
        event: CaptionWindowEvent,
    ): CaptionWindowState {
        return when (event) {
            is CaptionWindowEvent.Clear -> {
                // A clear never moves lastEventAt backwards.
                val clearedAt = max(state.lastEventAt, event.ts ?: 0.0)
                // When there is nothing to clear and no time to advance, the same state instance
                // is returned. Otherwise both finals and the partial are dropped.
                if (state.isEmpty && clearedAt == state.lastEventAt) {
                    state
                } else {
                    CaptionWindowState(emptyList(), null, clearedAt)
                }
            }
            is CaptionWindowEvent.Revise -> {
                val target = state.finals.lastOrNull()
                // A revision applies only to the newest final with exactly this ts, and only once
                // per language. Empty text or lang is ignored, and lastEventAt never moves.
                if (
                    target == null ||
                    target.segment.ts != event.ts ||
                    event.text.isEmpty() ||
                    event.lang.isEmpty() ||
                    event.lang in target.revised
                ) {
                    state
                } else {
                    state.copy(finals = state.finals.dropLast(1) + target.copy(
                        segment = target.segment.copy(texts = (target.segment.texts ?: emptyMap()) + (event.lang to event.text)),
                        revised = target.revised + event.lang,
                    ))
                }
            }
            is CaptionWindowEvent.Segment -> {
                val segment = event.segment
                // Staleness guard: a segment older than the last event is ignored.
                if (segment.ts < state.lastEventAt) {
                    state
                } else {
                    // Re-pushed final: drop a final whose ts equals the newest final's.
                    if (event.final && state.finals.lastOrNull()?.segment?.ts == segment.ts) {
                        return state
                    }
                    if (!event.final) {
                        // A partial replaces the previous partial and advances lastEventAt.
                        return CaptionWindowState(state.finals, segment, segment.ts)
                    }
                    // A final carrying the same key as the newest final replaces it and
                    // keeps its id; otherwise it is appended with the next id.
                    val last = state.finals.lastOrNull()
                    val correction = event.key != null && last?.key == event.key
                    val entry = CaptionWindowFinal(
                        id = if (correction) last?.id ?: 1 else (last?.id ?: 0) + 1,
                        key = event.key,
                        segment = segment,
                    )
                    val base = if (correction) state.finals.dropLast(1) else state.finals
                    CaptionWindowState(
                        (base + entry).takeLast(MAX_FINAL_LINES),
                        null,
                        segment.ts,
                    )
                }
            }
        }
    }

    /**
     * The string for one segment in a view: `texts[view]` when the segment
     * carries it; else `texts[lang]` (the speaker's own language); else the
     * canonical `text`.
     */
    fun text(
        segment: CaptionSegment,
        view: String?,
    ): String {
        if (view != null) {
            segment.texts?.get(view)?.let { return it }
        }
        segment.lang?.let { own -> segment.texts?.get(own)?.let { return it } }
        return segment.text
    }

    /**
     * Derive the rendered string for a given [view]:
     *  - the finalized lines joined by spaces, followed by the live partial when
     *    there is one;
     *  - `liveFrom` = where the partial starts in the joined string.
     */
    fun text(
        state: CaptionWindowState,
        view: String?,
    ): CaptionWindowText {
        val log = state.finals.joinToString(" ") { text(it.segment, view) }
        val partial = state.partial
        // With no partial, liveFrom equals the length, so the live part is empty.
        if (partial == null) return CaptionWindowText(log, log.length)
        val live = text(partial, view)
        if (log.isEmpty()) return CaptionWindowText(live, 0)
        // The +1 skips the joining space. For example, finals "a b" and partial "c" give "a b c"
        // with liveFrom 4.
        return CaptionWindowText("$log $live", log.length + 1)
    }

    /**
     * Head truncation: when [text] does not fit, the OLDEST words drop first
     * and the result is the longest tail, cut at a word start, that fits
     * behind a single leading ellipsis. If none fits, the shortest such tail
     * is returned.
     */
    fun headTruncate(
        text: String,
        fits: (String) -> Boolean,
    ): String {
        if (text.isEmpty() || fits(text)) return text
        val starts = wordStarts(text)
        // A text without a second word is returned as is, even when it does not fit.
        if (starts.isEmpty()) return text
        // starts is ascending, so the first tail that fits is the longest.
        for (start in starts) {
            val candidate = ELLIPSIS + text.substring(start)
            if (fits(candidate)) return candidate
        }
        // The shortest tail is returned even when it still does not fit.
        val lastStart = starts[starts.size - 1]
        return ELLIPSIS + text.substring(lastStart)
    }

    /** Word-start indices: the first non-whitespace character after a whitespace
     *  run. Used by [headTruncate] to define "a word". */
    internal fun wordStarts(text: String): List<Int> {
        val starts = mutableListOf<Int>()
        var inSpace = false
        for ((i, c) in text.withIndex()) {
            if (c.isWhitespace()) {
                inSpace = true
            } else {
                // For "ab  cd ef" the starts are 4 and 7, and index 0 is never included.
                if (inSpace && i > 0) starts.add(i)
                inSpace = false
            }
        }
        return starts
    }

    /**
     * Applies [headTruncate] to [rendered]. `liveFrom` shifts by the length of
     * the dropped prefix (plus one for the ellipsis), clamped to the truncated
     * string.
     */
    fun truncated(
        rendered: CaptionWindowText,
        fits: (String) -> Boolean,
    ): CaptionWindowText {
        val kept = headTruncate(rendered.text, fits)
        if (kept == rendered.text) return rendered
        val head = kept.removePrefix(ELLIPSIS)
        val delta = rendered.text.length - head.length
        // With "one two three" and liveFrom 8, kept is "…three" and delta is 8, so liveFrom
        // becomes 1, just after the ellipsis. A partial starting inside the dropped prefix clamps
        // to 0.
        return CaptionWindowText(kept, (rendered.liveFrom - delta + 1).coerceIn(0, kept.length))
    }

    const val ELLIPSIS: String = "\u2026"
}
