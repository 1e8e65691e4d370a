package com.bellavan.cue.core

/**
 * Side channel for {@link ResolvedTitleSerializer}: the reader language it resolves titles to,
 * since {@code kotlinx.serialization} gives it no other route to that language.
 */
object ResolvedTitle {
    /**
     * Volatile, so a language set on one thread is seen by decoders running on another.
     */
    @Volatile var readerLang: String? = null
}
