package com.bellavan.cue.core

/**
 * A typed value presented by responses.
 */
public sealed interface AskValue {
    /** Single selected/typed option. */
    public data class Option(val key: String) : AskValue

    /** Multiple options or ranked keys in order. */
    public data class Options(val keys: List<String>) : AskValue

    /** Scale or number input. */
    public data class Numeric(val value: Double) : AskValue
}
