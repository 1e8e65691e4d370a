package com.bellavan.cue.ui.present

import com.bellavan.cue.ui.viewer.SlideNav
import com.bellavan.cue.ui.viewer.SlideNumbering
import com.bellavan.cue.ui.viewer.SlideRow

/**
 * Slide-jump rules for the presenter, built on [SlideNav] with its Absolute
 * numbering.
 */
object PresenterJump {

    /** Build the go-to list: hidden rows sink to the tail. */
    fun rows(
        count: Int,
        hidden: List<Boolean>,
        untitled: (Int) -> String,
        title: (Int) -> String?,
    ): List<SlideRow> {
        // Rows are built once here; the split below only reorders them.
        val all = SlideNav.rows(count, hidden, true, untitled, title)
        // Each filter keeps SlideNav's order, so shown rows stay in sequence and hidden rows
        // follow in theirs. With slide 2 of 4 hidden, that gives 1, 3, 4, 2.
        return all.filter { !it.hidden } + all.filter { it.hidden }
    }

    /** Index of the first hidden row in [rows], or null while every slide is
     *  shown. */
    fun reserveStart(rows: List<SlideRow>): Int? =
        rows.indexOfFirst { it.hidden }.takeIf { it >= 0 }

    /** Parse typed go-to digits against the total count. */
    fun parseJump(text: String, count: Int): Int? =
        SlideNav.parseJump(text, SlideNumbering.Absolute, count, null)

    /** The shown-slide count, only when some slide is hidden. Null means every
     *  slide is shown. */
    fun shownCount(count: Int, hidden: List<Boolean>): Int? =
        SlideNav.visibleCount(count, hidden).takeIf { it < count }

    /** Does `index` land on a hidden slide? */
    fun onHidden(index: Int, count: Int, hidden: List<Boolean>): Boolean =
        SlideNav.isHidden(index, count, hidden)
}
