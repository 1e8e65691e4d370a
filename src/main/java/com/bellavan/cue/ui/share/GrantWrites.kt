package com.bellavan.cue.ui.share

import java.time.LocalDate

/**
 * Pure, platform-free decisions for the grants writes, building
 * [GrantUpsertBody] values so the rules are unit-testable:
 *
 * - [rungChanges]: whether a picker selection differs from the grant's caps.
 * - [rung]: the body for a rung change — the rung's caps, the row's own
 *   hide-notes flag, and ALWAYS [PresentUntilChange.Keep], so a co-ownership
 *   window is never rewritten by the upsert.
 * - [hideNotes]: the body for the hide-notes toggle, keeping the caps.
 * - [presentUntil]: the body for a date change or clear, keeping the caps.
 * - [isSelectableUntil]: the calendar's admissible range — today through
 *   [PRESENT_UNTIL_MAX_DAYS] ahead.
 */
object GrantWrites {
    /** The furthest ahead a date may be picked, in days from UTC today. */
    const val PRESENT_UNTIL_MAX_DAYS = 365L

    /** Picker selection changed from the grant's current caps. */
    fun rungChanges(direct: Grant, rung: GrantRung): Boolean = direct.caps != rung.caps

    /** The upsert body for a rung change: the rung's caps, the row's
     *  own hide-notes state, and the co-ownership window kept as is. */
    fun rung(direct: Grant, rung: GrantRung): GrantUpsertBody = GrantUpsertBody.forCaps(
        email = direct.email,
        caps = rung.caps,
        hideNotes = direct.hideNotes,
    )

    /** The upsert body for the Notes toggle, keeping the grant's current rung. */
    fun hideNotes(direct: Grant, hide: Boolean): GrantUpsertBody = GrantUpsertBody.forCaps(
        email = direct.email,
        caps = direct.caps,
        hideNotes = hide,
    )

    /** The upsert body for a co-ownership window change (`"YYYY-MM-DD"`) or
     *  clear (null), keeping the grant's current rung. */
    fun presentUntil(direct: Grant, date: String?): GrantUpsertBody = GrantUpsertBody.forCaps(
        email = direct.email,
        caps = direct.caps,
        hideNotes = direct.hideNotes,
        presentUntil = if (date == null) {
            // A null date becomes Clear, which encodes "presentUntil": null and removes the
            // window. This function never produces Keep, so each call sets or clears the window.
            PresentUntilChange.Clear
        } else {
            // The string is sent as given. Neither its format nor the isSelectableUntil range is
            // checked here. That range includes both ends: today through today plus 365 days, 366
            // selectable days in all.
            PresentUntilChange.Set(date)
        },
    )

    /** Whether the date picker may admit [date]: today (the UTC day
     *  [todayUtc]) through [PRESENT_UNTIL_MAX_DAYS] ahead. */
    fun isSelectableUntil(date: LocalDate, todayUtc: LocalDate): Boolean =
        !date.isBefore(todayUtc) && !date.isAfter(todayUtc.plusDays(PRESENT_UNTIL_MAX_DAYS))
}
