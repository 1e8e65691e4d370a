package com.bellavan.cue.ui.present

import com.bellavan.cue.R
import com.bellavan.cue.core.UiText

/**
 * Pure presentation logic for the room's screen roster, JVM-testable without
 * a Compose runtime.
 *
 * [relativeTimeText] is driven by an explicit caller-supplied `nowMs`
 * rather than a ticking clock.
 *
 * The name fallback chain (`displayName` ?: `label` ?: placeholder) is
 * shared by [displayNameText]'s carrier overloads.
 *
 * [shouldPoll] gates the roster poll on readiness, not-ended and foreground.
 */
internal object ScreenRoster {

    /**
     * @param sinceMs epoch milliseconds of the earlier moment.
     * @param nowMs   the same clock, supplied at render time.
     */
    fun relativeTimeText(sinceMs: Double, nowMs: Double): UiText {
        // Round DOWN and clamp future timestamps to zero so the label can't go
        // negative.
        val s = maxOf(0, ((nowMs - sinceMs) / 1000).toInt())
        // The seconds are truncated, so 125,500 ms gives 125 s and shows 2 minutes. 59 s stays in
        // seconds, 60 s shows 1 minute, and 3,599 s shows 59 minutes. Hours are also truncated:
        // 7,199 s shows 1. A NaN difference converts to 0, and huge ones saturate at
        // Int.MAX_VALUE.
        return when {
            s < 60 -> UiText.Res(R.string.present_age_seconds, s)
            s < 3600 -> UiText.Res(R.string.present_age_minutes, s / 60)
            else -> UiText.Res(R.string.present_age_hours, s / 3600)
        }
    }

    /**
     * The name a roster/shelf row displays for a screen: its [displayName],
     * falling back to [label], then to a placeholder string resource.
     */
    fun displayNameText(displayName: String?, label: String?): UiText = when {
        // Blank, not just empty, falls through, so a whitespace-only displayName uses the label.
        !displayName.isNullOrBlank() -> UiText.Raw(displayName)
        !label.isNullOrBlank() -> UiText.Raw(label)
        else -> UiText.Res(R.string.present_screen_fallback_name)
    }

    /** [displayNameText] over a [ScreenMineItem]'s own fields. */
    fun displayNameText(item: ScreenMineItem): UiText =
        displayNameText(item.displayName, item.label)

    /** [displayNameText] over a [RoomScreenInfo]'s own fields. */
    fun displayNameText(row: RoomScreenInfo): UiText =
        displayNameText(row.displayName, row.label)

    /** [displayNameText] over an [ElsewhereScreen]'s own fields. */
    fun displayNameText(row: ElsewhereScreen): UiText =
        displayNameText(row.displayName, row.label)

    /**
     * Whether the roster has a row for the screen with [screenId].
     */
    fun isFollowing(roster: List<RoomScreenInfo>, screenId: String): Boolean =
        roster.any { it.screenId == screenId }

    /**
     * Whether the live-roster poll should tick: only while [ready], not
     * [ended], and in the [foreground].
     */
    fun shouldPoll(ready: Boolean, ended: Boolean, foreground: Boolean): Boolean =
        ready && !ended && foreground

}
