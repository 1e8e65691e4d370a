package com.bellavan.cue.core

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The runtime caption-language source of truth — a process singleton.
 * Language surfaces read [rows]/[current] (StateFlow, so observers see
 * updates live). Starts as [CaptionCatalogueLogic.BUILTIN]; a parsed
 * catalogue replaces it whole via [install].
 */
object CaptionCatalogue {
    /**
     * Starting on BUILTIN means readers see a non-empty list before any cache or fetch installs
     * rows.
     */
    private val _rows = MutableStateFlow(CaptionCatalogueLogic.BUILTIN)

    /** Observable rows for surfaces that render from it. */
    val rows: StateFlow<List<CaptionLanguage>> = _rows.asStateFlow()

    /** Current rows, synchronously (lookups, filters). */
    val current: List<CaptionLanguage>
        get() = _rows.value

    /** Adopt a catalogue. An empty list clamps to BUILTIN (a live
     *  catalogue is never empty). */
    fun install(rows: List<CaptionLanguage>) {
        _rows.value = rows.ifEmpty { CaptionCatalogueLogic.BUILTIN }
    }

    /** Forget any installed rows and return to BUILTIN. */
    fun reset() {
        _rows.value = CaptionCatalogueLogic.BUILTIN
    }

    /** Exact then case-insensitive (a `CA-QC` pick matches a `ca-qc`
     *  row) lookup. */
    fun row(code: String?, rows: List<CaptionLanguage> = current): CaptionLanguage? {
        // A null or empty pick returns null before any scan, so it never matches a row.
        if (code.isNullOrEmpty()) return null
        // The exact pass runs first, so a list holding two case variants of one code returns the
        // exact one. Rows from parse never hold such a pair.
        return rows.firstOrNull { it.code == code }
            ?: rows.firstOrNull { it.code.equals(code, ignoreCase = true) }
    }
}
