package com.bellavan.cue.core

// Fire-once pin trigger: at most one pin attempt per generation. The caller supplies the actual pin via [decide], so this class holds only the decision logic.
class DeckTierPinner {
    private var pinnedGeneration: Int? = null

    // Returns the pinned tier when (and only when) this call IS the pin — a valid ladder tier AND [decide] returned a valid tier — else null (including every dedupe case).
    fun onReport(tier: String?, generation: Int, decide: (String) -> String?): String? {
        // A null or non-ladder tier returns before the latch, so it doesn't use up the
        // generation's one attempt.
        if (!MediaTiers.isTier(tier)) return null
        // Only the latest generation is kept; returning to an earlier one allows another attempt.
        if (pinnedGeneration == generation) return null
        pinnedGeneration = generation
        // The generation is latched before [decide] runs, so a null result is not retried for the same generation.
    val confirmed = decide(tier!!)
    if (confirmed == null) return null
    // The confirmation must itself be a valid tier.
    return confirmed.takeIf(MediaTiers::isTier)
}
}
