package com.bellavan.cue.core

/**
 * One cue's journey through the pipeline. Pure value — every mutation returns a new
 * instance; the recorder ([LatencyTimelines]) owns identity and time.
 *
 * Marks are millisecond deltas from [startedAtMs] (the tap),
 * stored as a map so a given mark is first-write-wins (an echo can't rewrite).
 */
data class LatencyTimeline(
    val kind: Kind,
    val deckId: String,
    val startedAtMs: Long,
    val marks: Map<Mark, Long> = emptyMap(),
    val source: Source? = null,
) {
    /**
     * These wire strings show up in log lines and trace section names, so renaming one changes
     * what the tools show.
     */
    enum class Kind(val wire: String) { Open("open"), Present("present") }

    enum class Mark(val wire: String) {
        Tap("tap"),
        DetailReady("detailReady"),
        ArtifactUrlKnown("artifactUrlKnown"),
        RoomCreated("roomCreated"),
        WebViewMounted("webViewMounted"),
        FirstReport("firstReport"),
        RoomOpen("roomOpen"),
        Claimed("claimed"),
    }

    /** Where the artifact url came from on the open path. */
    enum class Source(val wire: String) { Store("store"), Held("held"), Network("network") }

    /** The mark that completes this kind's journey (ends the async section,
     *  triggers the summary log). */
    val finalMark: Mark get() = if (kind == Kind.Open) Mark.FirstReport else Mark.Claimed
    /**
     * Open counts as complete at FirstReport even if Claimed was never stamped, and Present the
     * other way round.
     */
    val isComplete get() = marks.containsKey(finalMark)

    /** First write wins; marks before a timeline's birth are clamped to 0. */
    fun marked(mark: Mark, atMs: Long): LatencyTimeline {
        if (marks.containsKey(mark)) return this
        // Stores the offset from the tap, not the raw time: started at 1000, marked at 1013,
        // stored as 13. A mark at 990 is stored as 0.
        return copy(marks = marks + (mark to (atMs - startedAtMs).coerceAtLeast(0)))
    }

    /** First write wins for the source too. */
    fun sourced(value: Source): LatencyTimeline =
        if (source != null) this else copy(source = value)

    /** One-line breakdown for the cueLatency logs, e.g.
     *  `open deck=abc source=store detailReady=4 artifactUrlKnown=6
     *   webViewMounted=9 firstReport=13`. */
    fun summary(): String = buildString {
        append(kind.wire)
        append(" deck=").append(deckId)
        append(" source=").append(source?.wire ?: "?")
        // Output follows the enum's declaration order, not the order marks arrived. Missing marks
        // are left out, so reordering Mark reorders every log line.
        Mark.entries.forEach { mark -> marks[mark]?.let { append(' ').append(mark.wire).append('=').append(it) } }
    }
}
