package com.bellavan.cue.ui.theme

object DeckThumbGradient {
    /** Stable variant index from a deck id, using a 31-multiplier hash over code points. */
    fun variantIndex(id: String, variants: Int = 3): Int {
        var hash = 0
        var i = 0
        while (i < id.length) {
            val cp = id.codePointAt(i)
            // Code points above 0xFFFF add only their low 16 bits, so two such characters can hash
            // alike.
            hash = hash * 31 + (cp and 0xFFFF)   // wrapping 32-bit mul+add (Integer overflow semantics)
            // Steps over both halves of a surrogate pair, so each code point is hashed once.
            i += Character.charCount(cp)
        }
        // The hash is treated as an unsigned 32-bit value.
        return Integer.remainderUnsigned(hash, variants)
    }
}
