package com.bellavan.cue.ui.live

/** The pure branches of the audience answer panel. */
object LiveAnswerLogic {

    /** The caption rows to reserve: none while captions are unseen or switched off, else the
     *  setting's rows for the current orientation. */
    fun captionRows(setting: CaptionRowsSetting, landscape: Boolean, captionsSeen: Boolean, captionsOff: Boolean): Int =
        if (!captionsSeen || captionsOff) 0 else setting.rows(landscape)

    /** The ask the panel shows: the presented ask while the talk is running and its spec is
     *  known. Null once the talk has ended, with nothing presented, or while a presented ask
     *  still waits for its spec. */
    fun panelAskId(presenting: String?, ended: Boolean, hasSpec: (String) -> Boolean): String? =
        if (ended || presenting == null || !hasSpec(presenting)) null else presenting

    /** The ask a fresh card targets: the controller's presented ask while it is answerable,
     *  else the first unanswered one, else the first. */
    fun cardAskId(
        presenting: String?, answerable: List<String>, ended: Boolean, answered: (String) -> Boolean,
    ): String? {
        // Ended talks and empty lists both give null, which also keeps answerable.first() below
        // from running on an empty list.
        if (ended || answerable.isEmpty()) return null
        // The presented ask wins only while it is still answerable; otherwise the reader gets the
        // first unanswered ask.
        if (presenting != null && presenting in answerable) return presenting
        // When every ask is answered, the card falls back to the first rather than to null.
        return answerable.firstOrNull { !answered(it) } ?: answerable.first()
    }

    /** Steps [delta] places from [current] through [ids], wrapping around at either end.
     *  Null with nowhere to go: fewer than two questions or an id gone from the list. */
    fun page(ids: List<String>, current: String, delta: Int): String? {
        if (ids.size < 2) return null
        // An id no longer in the list gives null instead of paging from index -1.
        val at = ids.indexOf(current).takeIf { it >= 0 } ?: return null
        val target = at + delta
        // Kotlin's % keeps the dividend's sign, so it is applied twice. With 4 ids, at 0 and delta
        // -5: -5 % 4 = -1, then (-1 + 4) % 4 = 3, which is the last id.
        return ids[((target % ids.size) + ids.size) % ids.size]
    }

    /** The pager's "2 / 6" position line; null with nothing to page. */
    fun pagerLabel(ids: List<String>, current: String): String? =
        if (ids.size < 2) null else ids.indexOf(current).takeIf { it >= 0 }?.plus(1)?.let { "$it / ${ids.size}" }

    /** True when [new] holds an ask that [old] did not. */
    fun pulses(old: List<String>, new: List<String>): Boolean = (new.toSet() - old.toSet()).isNotEmpty()
}
