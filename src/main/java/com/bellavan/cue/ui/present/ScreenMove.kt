package com.bellavan.cue.ui.present

/**
 * Helpers for moving a screen connected to another room onto this room — pure,
 * no I/O.
 */
object ScreenMove {

    /**
     * Candidate screens to move here: screens connected to another room, excluding
     * empty ids, screens of this room, and any `screen_id` already in the local
     * roster. Deduplicated by `screen_id`, keeping the first occurrence.
     */
    fun candidates(
        elsewhere: List<ElsewhereScreen>,
        roster: List<RoomScreenInfo>,
        roomId: String,
    ): List<ElsewhereScreen> {
        val wallpapered = roster.mapTo(mutableSetOf()) { it.screenId }
        val seen = mutableSetOf<String>()
        // seen.add runs last, so a row skipped by an earlier check does not mark its id; a later
        // copy from another room can still pass.
        return elsewhere.filter { e ->
            e.screenId.isNotEmpty() && e.roomId != roomId &&
                e.screenId !in wallpapered && seen.add(e.screenId)
        }
    }

    /**
     * Did the screen land in this room? True when the response carries no
     * `room_id`, or when it equals [roomId].
     */
    fun movedHere(response: ScreenCastResponse, roomId: String): Boolean {
        val payloadRoom = response.roomId
        // A missing or empty room_id counts as landed here.
        return payloadRoom.isNullOrEmpty() || payloadRoom == roomId
    }

    /**
     * Local update after a move: drop the moved screen from [elsewhere] and append
     * it to [roster] unless the roster already lists it.
     */
    fun applyMoved(
        screen: ElsewhereScreen,
        elsewhere: List<ElsewhereScreen>,
        roster: List<RoomScreenInfo>,
        nowMs: Double,
    ): Pair<List<ElsewhereScreen>, List<RoomScreenInfo>> {
        // Drops every entry with that id.
        val nextElsewhere = elsewhere.filterNot { it.screenId == screen.screenId }
        // An id already listed leaves the roster unchanged, so no duplicate row; a new row is
        // stamped with nowMs.
        val nextRoster = if (roster.any { it.screenId == screen.screenId }) roster
        else roster + RoomScreenInfo(screen.screenId, screen.label, screen.displayName, nowMs)
        return nextElsewhere to nextRoster
    }
}
