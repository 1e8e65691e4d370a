package com.bellavan.cue.ui.share

// How a grant's presentUntil value should change: keep it, clear it, or set it.
sealed interface PresentUntilChange {
    /** Leave presentUntil unchanged. */
    data object Keep : PresentUntilChange
    /** Clear presentUntil. */
    data object Clear : PresentUntilChange
    /** Set presentUntil to the given timestamp string. */
    data class Set(val date: String) : PresentUntilChange
}
