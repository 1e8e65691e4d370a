package com.bellavan.cue.core

/**
 * Pure per-Ask frame model: the latest `(round, rev)` wins per `askId`, and the responder's
 * own value is held beside the anonymous frame. [mineFor] only surfaces a `mine` scoped to
 * that Ask's current round.
 */
object AskFrames {

    /**
     * Apply an [AskFrame] into the per-Ask map. Stale frames (older round, or same round with a
     * `rev` < current) are ignored. Returns a new immutable map.
     */
    fun applyFrame(current: Map<String, AskFrame>, frame: AskFrame): Map<String, AskFrame> {
        val existing = current[frame.askId]
        if (existing != null) {
            if (frame.round < existing.round) return current
            if (frame.round == existing.round && frame.rev < existing.rev) return current
        }
        // A higher round replaces the held frame whatever its rev, and an equal rev also replaces
        // it. For example, (round 2, rev 1) beats (round 1, rev 9).
        return current + (frame.askId to frame)
    }

    /** Remove a single Ask's state. */
    fun remove(current: Map<String, AskFrame>, askId: String): Map<String, AskFrame> =
        if (askId in current) current - askId else current

    /**
     * Reconcile an `AskState` snapshot into the per-Ask map, but never clobber a newer
     * frame that is already held. For each askId in the snapshot, prefer whichever of
     * {current, snapshot} has the higher `(round, rev)`. Entries the snapshot omits are dropped.
     */
    fun applyState(current: Map<String, AskFrame>, asks: Map<String, AskFrame>): Map<String, AskFrame> {
        val merged = mutableMapOf<String, AskFrame>()
        for ((askId, snap) in asks) {
            val cur = current[askId]
            // Ties go to the snapshot. Only a held frame that is strictly newer survives.
            val isNewer = cur != null &&
                (cur.round > snap.round || (cur.round == snap.round && cur.rev > snap.rev))
            // isNewer is only true when cur is non-null, so this assertion cannot throw.
            merged[askId] = if (isNewer) cur!! else snap
        }
        return merged
    }

    /**
     * The responder's own value for [frame]'s Ask, scoped to the frame's current round. Returns
     * null across a round transition (a stale `mine` from the prior round must not surface).
     */
    fun mineFor(frame: AskFrame?, mine: Map<String, AskMine>): AskMine? {
        frame ?: return null
        val askId = frame.askId ?: return null
        val m = mine[askId] ?: return null
        // For example, a mine from round 1 against a frame now at round 2 yields null.
        return if (m.round == frame.round) m else null
    }
}
