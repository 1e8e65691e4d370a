package com.bellavan.cue.ui.share

import com.bellavan.cue.R

/**
 * Deck access tier. The raw `wire` value is the form exchanged with the
 * backend — do NOT localize it.
 */
enum class AccessTier(val wire: String, val title: Int, val subtitle: Int) {
    PUBLIC("public", R.string.share_tier_public, R.string.share_tier_public_subtitle),
    GATED("gated", R.string.share_tier_gated, R.string.share_tier_gated_subtitle),
    LINK("link", R.string.share_tier_link, R.string.share_tier_link_subtitle);

    companion object {
        /**
         * Matching ignores case, so "PUBLIC" and "public" both give PUBLIC; null or unknown input
         * returns null instead of throwing.
         */
        fun from(raw: String?): AccessTier? =
            raw?.lowercase()?.let { s -> entries.firstOrNull { it.wire == s } }
    }
}
