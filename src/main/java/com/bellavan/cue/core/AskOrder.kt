package com.bellavan.cue.core

/** Pure functions that order the answer rail and decide which Asks the audience can answer.
 *  Closed Asks stay in the rail, they just never become answerable. */
object AskOrder {
    /** The answer-rail display order. Declared Asks from `report.asks` first (in report order),
     *  then the remaining declared Asks whose frame is open (sorted), then all other declared
     *  Asks (sorted). The order derives only from the declared set (+ frame status), not
     *  arrival order. */
    fun panelRows(
        reportAsks: List<String>,
        declared: Set<String>,
        frames: Map<String, AskFrame>,
    ): List<String> {
        // A linked set keeps each id at its first position, so later passes only append ids not
        // yet present.
        val rows = linkedSetOf<String>()
        // Report ids outside declared are skipped, and duplicates in reportAsks collapse.
        for (id in reportAsks) if (id in declared) rows.add(id)
        val open = declared.filter { frames[it]?.isOpen == true }
        for (k in open.sorted()) rows.add(k)
        // For example, report [b], declared {a, b, c} with only c open gives [b, c, a].
        for (k in declared.sorted()) rows.add(k)
        return rows.toList()
    }

    /** The OPEN Asks the audience can answer. */
    fun answerable(
        reportAsks: List<String>,
        declared: Set<String>,
        frames: Map<String, AskFrame>,
    ): List<String> {
        val ordered = linkedSetOf<String>()
        // Unlike panelRows, reported Asks that are closed or have no frame are left out.
        for (id in reportAsks) if (id in declared && frames[id]?.isOpen == true) ordered.add(id)
        val declaredNotReported = declared.filter { it !in reportAsks.toSet() }
        for (k in declaredNotReported.filter { frames[it]?.isOpen == true }.sorted()) ordered.add(k)
        return ordered.toList()
    }
}
