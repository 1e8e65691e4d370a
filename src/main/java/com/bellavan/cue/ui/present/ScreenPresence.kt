package com.bellavan.cue.ui.present

import com.bellavan.cue.R
import com.bellavan.cue.core.UiText
import java.time.Instant

/**
 * Pure "is this screen actually reachable?" decision for the personal-screen
 * list. A parseable `lastSeenAt` takes precedence over the persisted
 * `online` flag.
 */
internal object ScreenPresence {

    /** Freshness window for `lastSeenAt`: ten minutes. */
    const val FRESH_MS: Double = 10.0 * 60.0 * 1000.0

    /** `lastSeenAt` parsed to epoch milliseconds, or `null` when absent,
     *  blank or malformed. */
    fun lastSeenAtMs(lastSeenAt: String?): Double? {
        // Whitespace-only input reads as absent here instead of reaching the parser.
        val raw = lastSeenAt?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return try {
            // Instant.parse needs a full ISO-8601 instant with an offset or Z. Anything else
            // throws and is treated like a missing timestamp.
            Instant.parse(raw).toEpochMilli().toDouble()
        } catch (e: Exception) {
            null
        }
    }

    /** Reachable iff `lastSeenAt` is within [FRESH_MS] of [nowMs]; without a
     *  parseable timestamp, falls back to [online]. */
    fun isReachable(lastSeenAt: String?, online: Boolean, nowMs: Double): Boolean {
        val seen = lastSeenAtMs(lastSeenAt)
        // Whenever a timestamp parses, the online flag is ignored. The bound is inclusive (exactly
        // ten minutes old is reachable), and a future timestamp gives a negative age and counts as
        // reachable.
        return if (seen != null) (nowMs - seen) <= FRESH_MS else online
    }

    /**
     * "Last seen …" text with the relative age of `lastSeenAt`. Takes no
     * online flag. Null when there's no timestamp to quote — the caller then
     * simply omits the line.
     */
    fun lastSeen(lastSeenAt: String?, nowMs: Double): UiText? {
        // There is no online check, so an online screen can get a label too; callers choose when
        // to show it.
        val seen = lastSeenAtMs(lastSeenAt) ?: return null
        return UiText.Res(R.string.present_screen_last_seen, ScreenRoster.relativeTimeText(seen, nowMs))
    }
}
