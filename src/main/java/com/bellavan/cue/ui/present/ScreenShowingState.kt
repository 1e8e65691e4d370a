package com.bellavan.cue.ui.present

/**
 * State of a screen's "what am I showing" report: not yet reported,
 * reported with nothing to show, or reported with a parsed [ScreenShowing].
 */
sealed interface ScreenShowingState {
    /** No report has landed yet. */
    data object Unreported : ScreenShowingState

    /** A report landed but there is nothing to show. */
    data object Nothing : ScreenShowingState

    /** Carries the parsed report. */
    data class Report(val showing: ScreenShowing) : ScreenShowingState
}
