package com.bellavan.cue.core

/**
 * Decides which view-beacon events fire for progress updates; the caller owns
 * scheduling, transport, and session identity.
 */
class ViewBeaconLogic
/**
 * @param tier the viewer's tier; "owner" disables tracking
 */
(tier: String) {
    val enabled: Boolean = tier != "owner"

    private var position = 0
    private var count = 0
    var sentPosition = -1
        private set
    // Far in the past, yet safe to subtract from without overflow.
    private var lastProgressAtMs: Long = Long.MIN_VALUE / 4
    var opened = false
        private set
    var closed = false
        private set
    var lastLang: String? = null
        private set
    var pendingProgress = false
        private set

    /** Record slide progress; returns the events (if any) to send now. */
    fun report(slideIndex: Int, count: Int, lang: String?, nowMs: Long): List<ViewBeaconEvent> {
        // Closed is terminal: no event of any kind follows Close.
        if (!enabled || closed) return emptyList()
        position = slideIndex
        this.count = count

        // The first report only emits Open; a language or progress change in the same call is
        // folded into it.
        if (!opened) {
            opened = true
            sentPosition = slideIndex
            lastLang = lang
            lastProgressAtMs = nowMs
            return listOf(event(ViewBeaconPhase.Open))
        }

        val out = mutableListOf<ViewBeaconEvent>()
        // A null lang never clears the last known language.
        if (lang != null && lang != lastLang) {
            lastLang = lang
            out.add(event(ViewBeaconPhase.Lang))
        }
        // Only forward movement past the last sent slide counts; going back updates position
        // silently.
        if (slideIndex > sentPosition) {
            // With a 15 s throttle: Open at t=0, slide 3 at t=5 s only sets pendingProgress, slide
            // 4 at t=16 s sends Progress.
            if (nowMs - lastProgressAtMs >= PROGRESS_THROTTLE_MS) {
                sentPosition = slideIndex
                lastProgressAtMs = nowMs
                pendingProgress = false
                out.add(event(ViewBeaconPhase.Progress))
            } else {
                pendingProgress = true
            }
        }
        return out
    }

    /** Emits any throttled progress trailing the latest slide. */
    fun flush(nowMs: Long): List<ViewBeaconEvent> {
        if (!enabled || !opened || closed || !pendingProgress) return emptyList()
        pendingProgress = false
        // Sends the latest slide, not the one that was throttled.
        sentPosition = position
        lastProgressAtMs = nowMs
        return listOf(event(ViewBeaconPhase.Progress))
    }

    fun close(): List<ViewBeaconEvent> {
        // Close before any Open sends nothing.
        if (!enabled || !opened || closed) return emptyList()
        closed = true
        pendingProgress = false
        return listOf(event(ViewBeaconPhase.Close))
    }

    private fun event(phase: ViewBeaconPhase) =
        ViewBeaconEvent(phase, position, count, lastLang)

    companion object {
        const val PROGRESS_THROTTLE_MS = 15_000L
    }
}
