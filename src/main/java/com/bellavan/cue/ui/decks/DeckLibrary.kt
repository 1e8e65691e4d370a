package com.bellavan.cue.ui.decks

import com.bellavan.cue.core.Deck
import java.text.Normalizer

/**
 * Client-side filter for the library screen.
 *
 * Search is a linear case- and diacritic-insensitive substring `contains`.
 * Diacritic + case folding is done in pure Kotlin (NFD decomposition with
 * combining marks stripped, then lowercase).
 *
 * Every helper is empty-query-safe: a blank search shows everything.
 */
object DeckLibrary {

    /** Nonspacing marks (Mn) left over after NFD decomposition, i.e. diacritics. */
    private val COMBINING_MARKS = Regex("\\p{Mn}+")

    /**
     * Split [decks] and [shelf] into the Pinned / Your decks / Shared with you
     * sections. A pinned owned deck appears only under Pinned, never re-listed
     * under Your decks, and a pinned shelf card only under Pinned.
     *
     * Within Pinned, rows are ordered by `pinnedAt` descending (compared as
     * strings); a row lacking a timestamp sorts last, and equal rows keep source
     * order, so all-absent yields owned-then-shared grouping.
     */
    fun sections(decks: List<Deck>, shelf: List<ShelfCard>): LibrarySections {
        val pinnedRows = mutableListOf<LibraryItem>()
        // Tracks ids already taken by Pinned. A repeated id, or one both pinned as owned and on
        // the shelf, is listed once.
        val pinnedIds = linkedSetOf<String>()
        for (deck in decks) {
            // Owned decks are added first, so an id pinned in both lists keeps its owned row.
            if (deck.isPinned && pinnedIds.add(deck.id)) pinnedRows += LibraryItem.Owned(deck)
        }
        for (card in shelf) {
            if (card.isPinned && pinnedIds.add(card.id)) pinnedRows += LibraryItem.Shared(card)
        }
        // For example, pinnedAt "b", none, "a" sort to "b", "a", none. Absent timestamps keep
        // their insertion order, so owned rows come before shared ones.
        val pinned = mergeByPinnedAt(pinnedRows)
        val renderedPinned = pinned.map { it.id }.toSet()
        // Unpinned shelf cards are deduped against what the Pinned section actually shows.
        val unpinnedOwned = decks.filter { !it.isPinned }
        // A shelf card whose id already shows under Pinned is dropped here rather than listed
        // twice.
        val sharedRest = shelf.filter { !it.isPinned && it.id !in renderedPinned }
        return LibrarySections(pinned, unpinnedOwned, sharedRest)
    }

    /** Stable sort: rows with a `pinnedAt` first, by `pinnedAt` descending;
     *  null sorts last; ties keep source order. */
    private fun mergeByPinnedAt(items: List<LibraryItem>): List<LibraryItem> =
        items
            .withIndex()
            .sortedWith(
                compareBy<IndexedValue<LibraryItem>> { it.value.pinnedAt == null }
                    .thenByDescending { it.value.pinnedAt ?: "" }
                    .thenBy { it.index },
            )
            .map { it.value }

    // --- Search (contains: title + tags for owned, title for shared) ---

    /** Folds [text] for matching: NFD, combining marks removed, lowercased. */
    fun normalize(text: String): String =
        Normalizer
            .normalize(text, Normalizer.Form.NFD)
            .replace(COMBINING_MARKS, "")
            .lowercase()

    /**
     * Case-/diacritic-insensitive substring match over a title plus optional tags.
     * A blank (after trim) [query] matches everything.
     */
    fun matches(title: String, tags: List<String>, query: String): Boolean {
        // The query is folded the same way as the text it is matched against. For example, "  Café
        // " becomes "cafe" and matches the title "CAFE".
        val q = normalize(query.trim())
        // A query that is empty after trimming and folding matches every row.
        if (q.isEmpty()) return true
        if (normalize(title).contains(q)) return true
        return tags.any { normalize(it).contains(q) }
    }

    /** An owned deck matches when its title or any tag contains the query. */
    fun matches(deck: Deck, query: String): Boolean =
        matches(deck.title, deck.tags.orEmpty(), query)

    /** A shared card matches on its title (no tags). */
    fun matches(card: ShelfCard, query: String): Boolean =
        matches(card.title, emptyList(), query)

    /** Unified row match, dispatching on the variant. */
    fun matches(item: LibraryItem, query: String): Boolean = when (item) {
        is LibraryItem.Owned -> matches(item.deck, query)
        is LibraryItem.Shared -> matches(item.card, query)
    }

    /**
     * Split [decks] and [shelf] into pinned + owned + shared sections for an active
     * [query], reusing the pin-first partition then filtering each section by
     * the same matcher. A blank query returns the unfiltered split.
     */
    fun sections(decks: List<Deck>, shelf: List<ShelfCard>, query: String): LibrarySections {
        val base = sections(decks, shelf)
        // A blank query means every row matches, so filtering is skipped.
        if (query.trim().isEmpty()) return base
        return LibrarySections(
            pinned = base.pinned.filter { matches(it, query) },
            owned = base.owned.filter { matches(it, query) },
            shared = base.shared.filter { matches(it, query) },
        )
    }

    // --- Newly-arrived (client-side diff) ---

    /** Every id across the owned [decks] and the [shelf] cards. */
    fun allIds(decks: List<Deck>, shelf: List<ShelfCard>): Set<String> =
        decks.map { it.id }.toSet() + shelf.map { it.id }.toSet()

    /**
     * Ids present in [current] but absent from [previous]. Returns the empty set
     * when [previous] is null — the first observation establishes the baseline
     * and never badges.
     */
    fun newlyArrived(previous: Set<String>?, current: Set<String>): Set<String> =
        when (previous) {
            // With no baseline, nothing counts as new. This stops the whole library from being
            // badged on the first load.
            null -> emptySet()
            else -> current - previous
        }
}
