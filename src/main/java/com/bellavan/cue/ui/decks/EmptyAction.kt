/*
 * A no-argument action that does nothing when invoked and returns Unit.
 */
package com.bellavan.cue.ui.decks

private object EmptyAction : () -> Unit {
    override fun invoke() = Unit
}
