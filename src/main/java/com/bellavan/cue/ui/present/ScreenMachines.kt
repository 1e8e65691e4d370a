package com.bellavan.cue.ui.present

import com.bellavan.cue.R
import com.bellavan.cue.core.UiText

/**
 * Machine grouping + cast-all helpers.
 *
 * A machine screen is any screen reporting a `machine_id`; a screen with a null
 * `machine_id` is a standalone screen. Grouping is pure and works off the rows
 * already polled.
 */

/** Pure grouping + formatting helpers for machine screens. */
object ScreenMachines {

    /** The rows shown in the picker: every row that is not dark. */
    fun pickerRows(rows: List<ScreenMineItem>): List<ScreenMineItem> =
        rows.filter { !it.dark }

    /**
     * A grouped header: a [machineId] plus its member [rows] in input order.
     */
    data class Group(val key: String, val machineId: String?, val rows: List<ScreenMineItem>) {
        /** A machine has ≥2 screens; a single machine-tagged screen reads as standalone. */
        val isMachine: Boolean get() = machineId != null && rows.size >= 2
    }

    /**
     * Group rows by `machine_id` — a null `machine_id` yields a single-row "group"
     * keyed by its `screen_id`. Group order and member order match the input.
     */
    fun group(rows: List<ScreenMineItem>): List<Group> {
        // Insertion-ordered map keeps groups in first-seen order.
        val by = linkedMapOf<String, MutableList<ScreenMineItem>>()
        // Standalone screens key on their own screen_id. Example: A(m1), B(null), C(m1) gives
        // groups m1=[A, C] and B=[B].
        for (r in rows) by.getOrPut(r.machineId ?: r.screenId) { mutableListOf() }.add(r)
        // Every list holds at least one row, so first() cannot throw.
        return by.map { (k, v) -> Group(k, v.first().machineId, v) }
    }

    /**
     * The header title — the first non-blank machine name among the members,
     * else the first member's [ScreenRoster.displayNameText].
     */
    fun name(group: Group): UiText {
        // Blank names are skipped so a later member's real name still wins.
        val label = group.rows.firstNotNullOfOrNull { it.machineName?.takeIf(String::isNotBlank) }
        return label?.let { UiText.Raw(it) } ?: ScreenRoster.displayNameText(group.rows.first())
    }

    /** How many of [group]'s non-dark screens are reachable at [nowMs]. */
    fun onlineCount(group: Group, nowMs: Double): Int =
        group.rows.count { !it.dark && ScreenPicker.reachable(it, nowMs) }

    /**
     * The "N of M online" line, with M the total member count.
     */
    fun onlineText(group: Group, nowMs: Double): UiText =
        UiText.Res(R.string.present_screens_machine_online, onlineCount(group, nowMs), group.rows.size)

    /** How many of [group]'s members are eligible for cast-all: not dark,
     *  reachable and not in use. */
    fun castableCount(group: Group, nowMs: Double): Int =
        group.rows.count { !it.dark && ScreenPicker.reachable(it, nowMs) && !ScreenPicker.isInUse(it) }

    /** The machine header's action: every member already on the wall → [EndAll];
     *  otherwise at least two castable members → [CastAll]; else [None]. */
    enum class HeaderAction { CastAll, EndAll, None }

    /** [roomScreenIds] = the ids on this room's wall. A group that is not a
     *  machine ([Group.isMachine] false) never gets an action. */
    fun headerAction(group: Group, roomScreenIds: Set<String>, nowMs: Double): HeaderAction {
        // Standalone and single-screen groups stop here.
        if (!group.isMachine) return HeaderAction.None
        return when {
            // Checked before CastAll: a machine fully on the wall offers EndAll even if two
            // members are still castable.
            group.rows.all { it.screenId in roomScreenIds } -> HeaderAction.EndAll
            // One castable member is not enough for cast-all.
            castableCount(group, nowMs) >= 2 -> HeaderAction.CastAll
            else -> HeaderAction.None
        }
    }

    /**
     * The partial-failure note for a cast-all: one line per failed screen, built
     * from the cast outcome text. Returns null when every screen succeeded.
     */
    fun partialFailure(results: List<ScreenCastResult>, rows: List<ScreenMineItem>): UiText? {
        val failed = results.filterNot { it.ok }
        // Empty results also give null.
        if (failed.isEmpty()) return null
        // A failed id with no matching row falls back to the unnamed display name.
        return UiText.Lines(failed.map { r ->
            val name = rows.firstOrNull { it.screenId == r.screenId }
                ?.let { ScreenRoster.displayNameText(it) } ?: ScreenRoster.displayNameText(null, null)
            // Outcomes without text use the generic cast-failed message.
            val reason = ScreenCastOutcome.from(r.status, r.error, r.code).text
                ?: UiText.Res(R.string.present_cast_failed)
            UiText.Res(R.string.present_cast_row_failed, name, reason)
        })
    }
}
