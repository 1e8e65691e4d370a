package com.bellavan.cue.core

/**
 * Pure open/reveal decision keeping stream handling pure and transport-agnostic.
 */
public object AsksDecisions {

    public enum class Action { Open, Reveal }

    public data class Decision(val askId: String, val action: Action)

    /**
     * Decide what a cue-report calls for. OPEN = declared, not opened, not in flight -> deliver
     * now. REVEAL = declared + report names it + open, or closed and not yet revealed + not in
     * flight. Each ask id yields at most one decision; inFlight dedupes.
     */
    public fun decide(
        reportAsks: List<String>,
        reportReveals: List<String>,
        frames: Map<String, AskFrame>,
        declared: Set<String>,
        inFlight: Set<String> = emptySet(),
    ): List<Decision> {
        val out = mutableListOf<Decision>()
        /**
         * Each pass skips any id already added to out, so a repeated id yields one decision.
         */
        for (id in reportAsks) {
            if (id !in declared || id in inFlight) continue
            // An id with a frame always goes to the reveal pass, so it can never get both Open and
            // Reveal.
            if (id in frames) continue // already delivered
            if (out.none { it.askId == id }) out.add(Decision(id, Action.Open))
        }
        for (id in reportReveals) {
            if (id !in declared || id in inFlight) continue
            val frame = frames[id] ?: continue
            // Only a live frame, or a closed frame that is not yet revealed, can be revealed.
            if (!frame.isOpen && !(frame.isClosed && !frame.revealed)) continue // only live or revealable answers
            if (out.none { it.askId == id }) out.add(Decision(id, Action.Reveal))
        }
        return out
    }
}
