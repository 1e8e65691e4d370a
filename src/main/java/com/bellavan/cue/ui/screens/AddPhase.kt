/*
 * Sealed cases let an exhaustive when over AddPhase cover all four states, each carrying only its
 * own data.
 */
package com.bellavan.cue.ui.screens

import com.bellavan.cue.core.UiText

/** The phases of adding a screen. */
internal sealed interface AddPhase {
    data object Claiming : AddPhase
    data class Naming(val screenId: String, val name: String) : AddPhase
    /**
     * hint is optional and defaults to null.
     */
    data class Done(val screenId: String, val name: String, val hint: UiText? = null) : AddPhase
    data class Failed(val message: UiText) : AddPhase
}
