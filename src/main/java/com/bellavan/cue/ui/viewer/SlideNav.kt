package com.bellavan.cue.ui.viewer

import com.bellavan.cue.R
import com.bellavan.cue.core.LocalizedString
import com.bellavan.cue.core.UiText

/**
 * Pure navigation and slide-sheet logic for the native slide viewer.
 *
 * Decides which slide the deck lands on (skipping hidden ones), how the sheet parses jump-to-N input,
 * the pill / row labels and numbering, the deck progress, resume positions, and the multilingual title
 * pick. Hidden flags are aligned to the slide count before use.
 */
object SlideNav {

    /** A slide-number jump string: 1 to 5 digits without a leading zero. */
    private val JUMP_RE = Regex("^[1-9][0-9]{0,4}$")

    // ---------------------------------------------------------------------------------------------
    // Hidden-slide source of truth
    // ---------------------------------------------------------------------------------------------

    /** Per-slot hidden flag, defensively sized to `count` (pad → visible, truncate overflow). */
    private fun effective(count: Int, hidden: List<Boolean>?): BooleanArray {
        // A negative count is treated as an empty deck, and a null or short hidden list counts the
        // missing slots as visible.
        val n = maxOf(0, count)
        val out = BooleanArray(n)
        // Only an explicit true hides a slot, and entries beyond count are ignored.
        for (i in 0 until n) out[i] = hidden?.getOrNull(i) == true
        // Invariant: never "hide" everything. If every slot reads hidden, show all.
        if (n > 0 && out.all { it }) return BooleanArray(n)
        return out
    }

    fun isHidden(index: Int, count: Int, hidden: List<Boolean>?): Boolean {
        val h = effective(count, hidden)
        // An index outside the deck always reads as not hidden.
        return index in h.indices && h[index]
    }

    /** 0-based indices of the visible (non-hidden) slides, ascending. */
    fun visibleOrder(count: Int, hidden: List<Boolean>?): List<Int> {
        val h = effective(count, hidden)
        return h.indices.filter { !h[it] }
    }

    /** 1-based position among visible slides, or null for a hidden/out-of-range slot. */
    fun visibleOrdinal(index: Int, count: Int, hidden: List<Boolean>?): Int? {
        val pos = visibleOrder(count, hidden).indexOf(index)
        return if (pos < 0) null else pos + 1
    }

    fun visibleCount(count: Int, hidden: List<Boolean>?): Int = visibleOrder(count, hidden).size

    fun nextVisible(index: Int, count: Int, hidden: List<Boolean>?): Int? =
        visibleOrder(count, hidden).firstOrNull { it > index }

    fun prevVisible(index: Int, count: Int, hidden: List<Boolean>?): Int? =
        visibleOrder(count, hidden).lastOrNull { it < index }

    /** Where a slot should land: itself if shown; else next, else previous visible; empty → 0. */
    fun landingIndex(index: Int, count: Int, hidden: List<Boolean>?, showsHidden: Boolean): Int {
        if (count <= 0) return 0
        // Out-of-range saved or requested indices are clamped first, e.g. index 9 in a 5-slide
        // deck lands on 4.
        val target = index.coerceIn(0, count - 1)
        if (showsHidden || !isHidden(target, count, hidden)) return target
        // Because every slot being hidden unhides them all, a hidden target always has a visible
        // slide on one side. With hidden [F, T, T] and target 2, there is no next slide, so this
        // returns 0.
        return nextVisible(target, count, hidden) ?: prevVisible(target, count, hidden) ?: target
    }

    // ---------------------------------------------------------------------------------------------
    // Navigation math
    // ---------------------------------------------------------------------------------------------

    /** Parse a sheet jump string → 0-based target slot, or null for empty / non-numeric / zero / out-of-range input. */
    fun parseJump(text: String, numbering: SlideNumbering, count: Int, hidden: List<Boolean>?): Int? {
        val t = text.trim()
        // The regex rejects signs, inner spaces, leading zeros, "0" and more than five digits, so
        // "007" and "+3" give null.
        if (!JUMP_RE.matches(t)) return null
        // Regex bounds the string to 5 digits; toIntOrNull is the non-throwing conversion.
        val n = t.toIntOrNull() ?: return null
        if (n < 1) return null
        return when (numbering) {
            // Absolute may target a hidden slot. Ordinal counts visible slides only, so with
            // hidden [F, T, F] the input "2" maps to slot 2.
            SlideNumbering.Absolute -> if (n <= count) n - 1 else null
            SlideNumbering.Ordinal -> visibleOrder(count, hidden).getOrNull(n - 1)
        }
    }

    /** The numeral the sheet shows for a row, or null for an out-of-range slot. */
    fun displayNumber(index: Int, numbering: SlideNumbering, count: Int, hidden: List<Boolean>?): Int? {
        if (index < 0 || index >= count) return null
        return when (numbering) {
            SlideNumbering.Absolute -> index + 1
            // A hidden slot has no ordinal, so its row number is null in Ordinal framing.
            SlideNumbering.Ordinal -> visibleOrdinal(index, count, hidden)
        }
    }

    /**
     * Reader pill label: "ordinal / visible total". A hidden slide has no ordinal and reports
     * "– / total".
     */
    fun pillLabel(index: Int, count: Int, hidden: List<Boolean>?): String {
        val total = visibleCount(count, hidden)
        val ordinal = visibleOrdinal(index, count, hidden)
        // An en dash stands in for the missing ordinal. With hidden [F, T, F] and index 1, the
        // label is "– / 2".
        val current = ordinal?.toString() ?: "\u2013"
        return "$current / $total"
    }

    /** Accessibility description companion to [pillLabel]. */
    fun pillDescription(index: Int, count: Int, hidden: List<Boolean>?): UiText {
        val total = visibleCount(count, hidden)
        return when (val ordinal = visibleOrdinal(index, count, hidden)) {
            // total is passed twice, once to pick the plural form and once as the format argument.
            null -> UiText.Plural(R.plurals.viewer_pill_a11y_hidden, total, total)
            else -> UiText.Res(R.string.viewer_pill_a11y, ordinal, total)
        }
    }

    /** Deck-progress fill (0…1) along the visible order; 0 for an empty deck. */
    fun progress(index: Int, count: Int, hidden: List<Boolean>?): Float {
        val order = visibleOrder(count, hidden)
        if (order.isEmpty()) return 0f
        // A hidden slot reports the progress of the visible slide before it. With hidden [F, T, F,
        // F], index 1 gives 1/3 and index 3 gives 1.
        val reached = order.count { it <= index }
        return (reached.toFloat() / order.size.toFloat()).coerceIn(0f, 1f)
    }

    // ---------------------------------------------------------------------------------------------
    // Landing + resume
    // ---------------------------------------------------------------------------------------------

    /**
     * The position to resume at, or null to land at the start. Resolves the saved slot against the
     * CURRENT hidden set via [landingIndex]; demands a non-zero saved index over a >1-slide deck whose
     * stored count agrees with the known count. Returns null when the landed slot collapses to 0.
     */
    fun resumeSeed(
        savedIndex: Int?,
        savedCount: Int?,
        knownCount: Int?,
        hidden: List<Boolean>,
        showsHidden: Boolean,
    ): Int? {
        if (savedIndex == null || savedCount == null || knownCount == null) return null
        // A mismatched stored count means the deck changed, so the saved slot may point elsewhere.
        // Index 0 is the default start anyway.
        if (savedCount != knownCount || knownCount <= 1 || savedIndex <= 0 || savedIndex >= knownCount) return null
        // A flag list of the wrong length becomes empty, so every slide counts as visible.
        val safe = alignedHidden(hidden, knownCount)
        val landed = landingIndex(savedIndex, knownCount, safe, showsHidden)
        // Landing on 0 is the same as a fresh start, e.g. hidden [F, T, T] with saved 2 falls back
        // to 0, which gives null.
        return if (landed > 0) landed else null
    }

    /** Where a fresh visit to the deck lands: the reader (`showsHidden = false`) lands on the first
     *  visible slide; presenter mode lands at the deck start. */
    fun startIndex(count: Int, hidden: List<Boolean>?, showsHidden: Boolean): Int {
        if (showsHidden) return 0
        // The 0 fallback is reached only for an empty deck.
        return visibleOrder(count, hidden).firstOrNull() ?: 0
    }

    /** The numbering framing the reader pill and the sheet share, so the two never disagree. */
    fun numbering(showsHidden: Boolean): SlideNumbering =
        if (showsHidden) SlideNumbering.Absolute else SlideNumbering.Ordinal

    // ---------------------------------------------------------------------------------------------
    // Sheet rows (number / title / hidden are ONE record)
    // ---------------------------------------------------------------------------------------------

    /**
     * Build the sheet's rows. Reader mode (`showsHidden=false`) skips hidden slides and numbers them
     * 1…N; presenter mode (`showsHidden=true`) lists every slide by absolute number with a hidden flag.
     * A missing or blank title falls back to [untitled], which takes the displayed number.
     */
    fun rows(
        count: Int,
        hidden: List<Boolean>?,
        showsHidden: Boolean,
        untitled: (Int) -> String,
        title: (Int) -> String?,
    ): List<SlideRow> {
        val indices = if (showsHidden) (0 until maxOf(0, count)).toList() else visibleOrder(count, hidden)
        return indices.mapIndexed { pos, idx ->
            val number = if (showsHidden) idx + 1 else pos + 1
            val t = title(idx)?.takeIf { it.isNotBlank() } ?: untitled(number)
            // In reader mode the flag is always false, since hidden slides are not listed.
            SlideRow(idx, number, t, hidden = showsHidden && isHidden(idx, count, hidden))
        }
    }

    /**
     * Case-insensitive sheet filter — a pure substring/number-prefix match, never fuzzy.
     * Digits match the displayed number; anything matches the title.
     */
    fun filterRows(rows: List<SlideRow>, query: String): List<SlideRow> {
        val q = query.trim()
        if (q.isEmpty()) return rows
        // Only all-digit queries match numbers by prefix, so "1" matches 1 and 10 to 19. Digits
        // can still match the title.
        val numeric = q.all { it.isDigit() }
        return rows.filter { r ->
            (numeric && r.number.toString().startsWith(q)) || r.title.contains(q, ignoreCase = true)
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Multilingual title pick (active language, then default language, then the "" key)
    // ---------------------------------------------------------------------------------------------

    fun titleText(title: LocalizedString?, activeLang: String?, defaultLang: String?): String? {
        val values = title?.values ?: return null
        // Blank translations count as absent and fall through to the next language.
        if (activeLang != null) values[activeLang]?.takeIf { it.isNotBlank() }?.let { return it }
        if (defaultLang != null) values[defaultLang]?.takeIf { it.isNotBlank() }?.let { return it }
        // Single-string deck: its title lives under key "".
        values[""]?.takeIf { it.isNotBlank() }?.let { return it }
        return null
    }

    /** Hand the titles array through only when it aligns 1:1 with the slide count; otherwise empty so
     *  every row falls back to the untitled label. */
    fun alignedTitles(titles: List<LocalizedString>, count: Int): List<LocalizedString> =
        if (titles.size == count) titles else emptyList()

    /** Likewise align hidden flags with the slide count; otherwise empty. */
    fun alignedHidden(hidden: List<Boolean>, count: Int): List<Boolean> =
        if (hidden.size == count) hidden else emptyList()
}
