package com.bellavan.cue.ui.author

/**
 * A deterministic identity color for a template, derived from a 64-bit FNV-1a hash of its
 * slug — the same slug always gets the same hue.
 */
object TemplateSwatch {
    /** 0..359 hue derived from [slug]. */
    fun hueDegrees(slug: String): Int {
        var hash = 0xcbf29ce484222325uL
        for (byte in slug.encodeToByteArray()) {
            // toUByte stops bytes above 127 from sign-extending; the multiply wraps modulo 2^64,
            // as FNV-1a expects.
            hash = (hash xor (byte.toUByte().toULong())) * 0x100000001b3uL
        }
        // The unsigned remainder is always 0..359, so toInt never goes negative.
        return (hash % 360uL).toInt()
    }

    /** [hueDegrees] scaled to `[0, 1)`. */
    fun hue(slug: String): Float = hueDegrees(slug) / 360f
}
