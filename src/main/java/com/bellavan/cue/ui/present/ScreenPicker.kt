package com.bellavan.cue.ui.present

import com.bellavan.cue.R
import com.bellavan.cue.core.UiText

/**
 * Pure decision logic for the room screen picker, testable without any
 * Compose runtime. The UI only renders what these return.
 *
 * - [status] — the plain status line under a screen name.
 * - [isInUse] — the screen reports in use or a binding holds it.
 * - [canEnd] — owner OR `manage` only (`present` can't interrupt).
 * - [action] — the row button's action from availability, [isInUse] and [canEnd].
 * - [isDisabled] — the inverse of availability.
 * - [dot] — the status dot beside a row's name.
 */
internal object ScreenPicker {

    /** The status dot beside a row's name: available, in use, or offline. */
    enum class Dot { Online, InUse, Offline }

    /** The action a row's button performs: cast when free + online, end the
     *  session when in use and allowed to, wait otherwise; an offline screen
     *  has no action. */
    enum class Action { Cast, EndSession, Waiting, None }

    /** A screen is taken when it reports being in use or a binding holds it. */
    fun isInUse(item: ScreenMineItem): Boolean = item.inUse || item.binding != null

    /** Whether this row's button may END a running session: an owner, or
     *  anyone with `manage` rights. `present` can't interrupt. */
    fun canEnd(myRights: String): Boolean = myRights == "owner" || myRights == "manage"

    /** The action a picker row shows: casts when free and online; when in
     *  use, an eligible user can end that session while everyone else waits;
     *  an offline screen has no action. */
    fun action(online: Boolean, inUse: Boolean, myRights: String): Action =
        if (!online) Action.None
        else if (inUse) (if (canEnd(myRights)) Action.EndSession else Action.Waiting)
        else Action.Cast

    /** Derives [action] from a [ScreenMineItem]. Availability comes from the
     *  [reachable] freshness rule rather than the persisted online bit. */
    fun action(item: ScreenMineItem, nowMs: Double = System.currentTimeMillis().toDouble()): Action =
        action(reachable(item, nowMs), isInUse(item), item.myRights)

    /** Whether the screen is reachable: a fresh `lastSeenAt` first, the
     *  persisted `online` flag only when no timestamp parses. */
    fun reachable(item: ScreenMineItem, nowMs: Double = System.currentTimeMillis().toDouble()): Boolean =
        ScreenPresence.isReachable(item.lastSeenAt, item.online, nowMs)

    /** A row is disabled when the screen isn't reachable — the logical
     *  inverse of [reachable]. */
    fun isDisabled(item: ScreenMineItem, nowMs: Double = System.currentTimeMillis().toDouble()): Boolean =
        !reachable(item, nowMs)

    /** The status dot: offline wins, then in use, then online.
     *  Called with primitives (not a [ScreenMineItem]) so row models that
     *  don't hold that type can reuse the same rule. */
    fun dot(online: Boolean, inUse: Boolean): Dot = when {
        // Offline is checked first, so a screen still held by a binding shows the offline dot once
        // it stops being reachable.
        !online -> Dot.Offline
        inUse -> Dot.InUse
        else -> Dot.Online
    }

    /** The status line: "Offline" (with "last seen" when known) when neither
     *  online nor reachable → "In use by {presenter}"/"In use" → "Available"
     *  with "last seen" when not online but fresh → "Available". Uses
     *  [ScreenPresence] for the freshness rule. */
    fun status(
        online: Boolean, inUse: Boolean, presenterName: String?,
        lastSeenAt: String? = null, nowMs: Double = System.currentTimeMillis().toDouble(),
    ): UiText {
        // Computed up front because both the offline and the available branches may quote it.
        val lastSeen = ScreenPresence.lastSeen(lastSeenAt, nowMs)
        // The offline branch needs both flags false. A fresh timestamp keeps a screen with
        // online=false out of it, and online=true keeps it out even when the timestamp is stale.
        val reachable = ScreenPresence.isReachable(lastSeenAt, online, nowMs)
        return when {
            !online && !reachable -> if (lastSeen != null)
                UiText.Res(R.string.present_screen_status_offline_seen, lastSeen)
            else UiText.Res(R.string.common_offline)
            // In-use beats the last-seen suffix, and an empty presenter name falls back to the
            // generic in-use text rather than binding "".
            inUse -> if (!presenterName.isNullOrEmpty())
                UiText.Res(R.string.present_screen_status_in_use_by, presenterName)
            else UiText.Res(R.string.present_screen_status_in_use)
            // Reached only when online or fresh. Online=false, seen 4 minutes ago, not in use
            // gives "Available" with "last seen 4m"; an online screen never gets the suffix.
            !online && lastSeen != null ->
                UiText.Res(R.string.present_screen_status_available_seen, lastSeen)
            else -> UiText.Res(R.string.present_screen_status_available)
        }
    }

    /** Whether a row must stay disabled — only an offline screen. */
    fun isDisabled(online: Boolean): Boolean = !online
}
