package com.bellavan.cue.ui.present

/**
 * Rate-limits caption posts to at most one per [minIntervalMs]. Texts arriving inside that window
 * are coalesced to the latest; call [tick] on a timer to flush the trailing text once the window opens.
 */
class CaptionThrottle(private val minIntervalMs: Long = 700L) {
    private var lastSentAt: Long? = null
    private var pendingText: String? = null

    /**
     * Offer a freshly-captured text at [nowMs]. Returns the text to post now, or null if we must
     * wait (it becomes the pending trailing).
     */
    fun offer(text: String, nowMs: Long): String? {
        val last = lastSentAt
        // With 700 ms and a send at 1000, an offer at 1500 waits; one at 1700 posts.
        return if (last == null || nowMs - last >= minIntervalMs) {
            lastSentAt = nowMs
            // Clearing here stops tick from later posting an older text that this one replaced.
            pendingText = null
            text
        } else {
            // Overwrites any earlier pending text, so only the latest survives.
            pendingText = text
            null
        }
    }

    /** Call on a timer at [nowMs]: if the window is open and a newer text is pending, return it. */
    fun tick(nowMs: Long): String? {
        val pending = pendingText ?: return null
        val last = lastSentAt
        return if (last == null || nowMs - last >= minIntervalMs) {
            lastSentAt = nowMs
            pendingText = null
            pending
        } else {
            null
        }
    }
}
