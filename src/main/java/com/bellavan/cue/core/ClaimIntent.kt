package com.bellavan.cue.core

/** How a client is claiming; [wire] is the value sent on the wire. */
enum class ClaimIntent(val wire: String) {
    /**
     * Renaming a constant leaves its wire value unchanged; only the wire string is sent.
     */
    Join("join"),

    Explicit("explicit"),
}
