package com.bellavan.cue.ui.live

import java.text.BreakIterator

/**
 * Incremental caption wrapping.
 *
 * Line width is decided by a caller-supplied `fits` predicate. Line text stays append-only
 * while the view and the width hold; a change of either lays everything out afresh.
 * Keys are a plain Int.
 */
object CaptionLayout {
    /** Most completed lines kept in the frozen history. */
    const val MAX_FROZEN_LINES = 4

    /** UAX #29 grapheme clusters, preserving order. */
    fun graphemes(text: String): List<String> {
        if (text.isEmpty()) return emptyList()
        val out = ArrayList<String>(text.length)
        val it = BreakIterator.getCharacterInstance()
        it.setText(text)
        var a = it.first()
        var b = it.next()
        while (b != BreakIterator.DONE) {
            out.add(text.substring(a, b))
            a = b
            b = it.next()
        }
        return out
    }

    private fun join(chars: List<String>, from: Int, to: Int = chars.size): String {
        val sb = StringBuilder()
        for (i in from until to) sb.append(chars[i])
        return sb.toString()
    }

    /** One-shot wrap of a whole text. */
    fun wrap(text: String, fits: (String) -> Boolean): CaptionWrap =
        wrapChars(graphemes(text), fits)

    /** Word-wraps `chars` into complete lines and the open remainder. */
    private fun wrapChars(chars: List<String>, fits: (String) -> Boolean): CaptionWrap {
        val lines = mutableListOf<CaptionWrapLine>()
        var i = 0
        while (true) {
            // Strip the whitespace the break left behind (wrapping owns the line edges).
            var s = i
            while (s < chars.size && chars[s] == " ") s++
            val remaining = chars.size - s
            var count = remaining
            // Measure the whole rest first: when it fits, no binary search is needed and the rest
            // becomes the open line.
            if (remaining != 0 && !fits(join(chars, s, chars.size))) count = budget(chars, s, fits)
            if (count >= remaining) {
                return CaptionWrap(
                    lines = lines,
                    open = CaptionWrapLine(text = join(chars, s, chars.size), at = s),
                    consumed = s,
                )
            }
            // Capped at the last index so chars[k] stays in range. A space at s + count may still
            // end the line, because the next pass strips it.
            val limit = minOf(s + count, chars.size - 1)
            var target = -1
            // Stops above s so a break never yields an empty line.
            for (k in limit downTo s + 1) {
                if (chars[k] == " ") { target = k; break }
            }
            // Unspaced scripts (Thai, Lao, Khmer, Myanmar) have no spaces to break at:
            // ask the word iterator where words and punctuation divide.
            if (unspacedScript(chars, s, minOf(chars.size, limit + 1))) {
                val wb = wordBreak(chars, s, limit)
                if (wb > s && wb > target) target = wb
            }
            if (target > s) {
                lines.add(CaptionWrapLine(text = join(chars, s, target), at = s))
                i = target   // next line starts AT the space; the loop strips the run
            } else {
                // No break point: hard break after the budget, at least one grapheme.
                val forced = s + maxOf(1, count)
                lines.add(CaptionWrapLine(text = join(chars, s, forced), at = s))
                i = forced
            }
        }
    }

    /** Max graphemes such that `chars[i ..< i + count]` fits. Monotonic predicate → binary search. */
    private fun budget(chars: List<String>, i: Int, fits: (String) -> Boolean): Int {
        val hi = chars.size - i
        // With one grapheme or none, fits is never called: a single grapheme is accepted even if
        // too wide.
        if (hi <= 1) return maxOf(1, hi)
        var lo = 1
        var h = hi
        while (lo < h) {
            // Rounds up so lo = mid always moves. For example, lo 1 and h 2 gives mid 2.
            val mid = (lo + h + 1) / 2
            if (fits(join(chars, i, i + mid))) lo = mid else h = mid - 1
        }
        return lo
    }

    private fun unspacedScript(chars: List<String>, lo: Int, hi: Int): Boolean {
        for (k in lo until hi) {
            val s = chars[k]
            var j = 0
            while (j < s.length) {
                val cp = s.codePointAt(j)
                if (cp in 0x0E00..0x0EFF || cp in 0x1780..0x17FF || cp in 0x19E0..0x19FF ||
                    cp in 0x1000..0x109F
                ) return true
                j += Character.charCount(cp)
            }
        }
        return false
    }

    /** Last word boundary after `at` and at or before `limit` that doesn't follow a space, or -1. */
    private fun wordBreak(chars: List<String>, at: Int, limit: Int): Int {
        // Up to 48 graphemes past the limit give the iterator context, so the end of the text is
        // not taken for a boundary at the limit.
        val end = minOf(chars.size, limit + 48)
        val sb = StringBuilder()
        // Boundaries that fall inside a grapheme have no entry and are skipped.
        val starts = HashMap<Int, Int>()   // utf16 boundary → chars index
        starts[0] = at
        for (k in at until end) {
            sb.append(chars[k])
            starts[sb.length] = k + 1
        }
        val it = BreakIterator.getWordInstance()
        it.setText(sb.toString())
        var ok = -1
        var b = it.first()
        while (b != BreakIterator.DONE) {
            val c = starts[b]
            if (c != null && c > at) {
                if (c > limit) break
                // Breaks right after a space are left to the space search.
                if (chars[c - 1] != " ") ok = maxOf(ok, c)
            }
            b = it.next()
        }
        return ok
    }

    /** Wraps on from the previous state: completed lines join the frozen history, the rest is the open line. */
    fun advance(
        prev: CaptionLayoutState,
        window: CaptionWindowState,
        view: String?,
        width: Double,
        fits: (String) -> Boolean,
    ): CaptionLayoutState {
        // An empty window drops every key, so nextKey restarts at 1.
        if (window.isEmpty) return CaptionLayoutState.EMPTY

        val lastFinalId = window.finals.lastOrNull()?.id ?: 0
        val segments = ArrayList<Pair<Int, List<String>>>()
        for (f in window.finals) segments.add(f.id to graphemes(CaptionWindow.text(f.segment, view)))
        val partial = window.partial
        // The partial takes the id after the newest final, or 1 when there are none.
        if (partial != null) segments.add((lastFinalId + 1) to graphemes(CaptionWindow.text(partial, view)))

        val tailId = segments.last().first
        val oldestId = segments.first().first

        // An anchor past the tail id means the window's ids went backwards.
        val reset = prev.view != view || prev.width != width || prev.anchorId > tailId
        // New finals make every previously frozen line fully final.
        val copyFrozen = !reset && lastFinalId > prev.lastFinalId

        val anchorId = if (reset) oldestId else maxOf(prev.anchorId, oldestId)
        var si = 0
        if (!reset) {
            si = segments.indexOfFirst { it.first >= anchorId }
            if (si < 0) si = 0
        }
        // If the anchor segment has left the window, wrapping restarts at the oldest segment's
        // first grapheme.
        val cursor = if (!reset && prev.anchorId >= oldestId) prev.anchorOffset else 0

        var nextKey = prev.nextKey
        var frozen: List<CaptionLayoutLine> = if (reset) emptyList() else prev.frozen
        if (copyFrozen) {
            frozen = frozen.map { it.copy(liveFrom = it.text.length) }
        }

        val lengths = segments.map { it.second.size }
        val start = normalize(lengths, maxOf(0, si), cursor)
        // Graphemes from the start segment on, segments joined by a space.
        val chars = ArrayList<String>()
        for (k in start.first until segments.size) {
            if (k > start.first) chars.add(" ")
            chars.addAll(segments[k].second)
        }
        val finalEnd = if (window.partial != null) chars.size - segments.last().second.size else chars.size
        val offset = start.second.coerceIn(0, chars.size)
        val rest = chars.subList(offset, chars.size)
        // Graphemes of `rest` that come from finals; the partial's text follows them.
        val live = maxOf(0, finalEnd - offset)
        val wrap = wrapChars(rest, fits)

        // The first line made this call reuses the old open line's key, whether it freezes or
        // stays open.
        var pending: Int? = if (reset) null else prev.open?.key
        fun claim(): Int {
            val p = pending
            if (p != null) { pending = null; return p }
            return nextKey++
        }

        // liveFrom = UTF-16 length of the line's leading graphemes that come from finals.
        fun asLine(line: CaptionWrapLine): CaptionLayoutLine {
            val g = graphemes(line.text)
            // For example, with live 5, a line at 3 with 4 graphemes has 2 final graphemes.
            val n = (live - line.at).coerceIn(0, g.size)
            var from = 0
            for (k in 0 until n) from += g[k].length
            return CaptionLayoutLine(key = claim(), text = line.text, liveFrom = from)
        }

        // With the open line, up to MAX_FROZEN_LINES + 1 lines exist.
        frozen = (frozen + wrap.lines.map { asLine(it) }).takeLast(MAX_FROZEN_LINES)
        val openLine = if (wrap.open.text.isNotEmpty()) asLine(wrap.open) else null
        // The resume point is the open line's start, so the next advance wraps the open text
        // again.
        val end = normalize(lengths, start.first, offset + wrap.consumed)

        return CaptionLayoutState(
            view = view,
            width = width,
            frozen = frozen,
            open = openLine,
            nextKey = nextKey,
            anchorId = segments[end.first].first,
            anchorOffset = end.second,
            lastFinalId = lastFinalId,
        )
    }

    /** Moves an offset that runs past its segment (and the joining space) on into the following segments. */
    private fun normalize(lengths: List<Int>, from: Int, offset: Int): Pair<Int, Int> {
        var f = from
        var o = offset
        // Each segment counts its length plus the joining space. For lengths [3, 2] and offset 5:
        // 5 ≥ 4 gives segment 1, offset 1. The last segment absorbs any overflow.
        while (f < lengths.size - 1 && o >= lengths[f] + 1) {
            o -= lengths[f] + 1
            f++
        }
        return f to o
    }

    /** Renderer contract: visible lines = the last `rows` = open + recent frozen. */
    fun visible(layout: CaptionLayoutState, rows: Int): List<CaptionLayoutLine> {
        if (rows <= 0) return emptyList()
        return layout.lines.takeLast(rows)
    }
}
