package com.bellavan.cue.ui.present

// Chooses which caption languages to stream: the offered languages that can be streamed (else the
// spoken one), ranked by the reading's counts, at most two. A changed pick is held back for a minute
// while earlier targets are still among the candidates, so the targets don't flip-flop.
class CaptionDemand {

    /**
     * Time of the last accepted new pick. It stays 0 until then, but remembered is empty on the
     * first call, so the first pick always applies.
     */
    private var rankedAt = 0L
    var targets: List<CaptionLang> = emptyList()
        private set

    /// The languages to stream, at most two.
    /// offered: the offered languages, in order.
    /// streamable: the languages that can be streamed right now.
    /// spoken: the spoken language, the fallback when no offered language is streamable.
    /// reading: the per-language counts, or null when there is none.
    fun plan(offered: List<CaptionLang>, streamable: Set<CaptionLang>, spoken: CaptionLang, reading: CaptionReading?, now: Long): List<CaptionLang> {
        // The offered languages that can be streamed; failing that, the spoken one if it can be.
        val targets = offered.filter { it in streamable }
            .ifEmpty { if (spoken in streamable) listOf(spoken) else emptyList() }
        // The previous targets that are still candidates.
        val remembered = this.targets.filter { it in targets }.take(2)
        // Rank by the reading's counts, ties in offered order; without a usable reading take the first two.
        val toSend = when {
            // No windows reported but some silent counts as no reading: the first two candidates,
            // in offered order.
            reading == null || (reading.reported == 0 && reading.silent > 0) -> targets.take(2)
            else -> {
                // Languages counted zero are dropped; equal counts keep offered order. Example:
                // offered [en, fr, de] with counts 3, 3, 5 gives [de, en].
                val strongest = targets.withIndex()
                    .filter { (reading.langs[it.value] ?: 0) > 0 }
                    .sortedWith(compareByDescending<IndexedValue<CaptionLang>> { reading.langs[it.value] ?: 0 }.thenBy { it.index })
                    .map { it.value }.take(2)
                strongest.ifEmpty { targets.take(1) }   // nothing counted: the first candidate
            }
        }
        // A new pick replaces the previous one at once only when there is none or a minute has passed
        // since the last ranking; otherwise the previous targets are kept first.
        val schedule = when {
            // Same languages in another order keep the previous order and leave the clock alone.
            remembered.toSet() == toSend.toSet() -> remembered
            // Example: ranked at 10_000, a changed pick at 65_000 is held and at 70_000 it
            // replaces. While held, the previous targets stay first, topped up to two from the new
            // pick.
            remembered.isEmpty() || now - rankedAt >= 60_000L -> { rankedAt = now; toSend }
            else -> (remembered + toSend).distinct().take(2)
        }
        this.targets = schedule
        return schedule
    }

    companion object {
        /// The offered languages the reading counts, or all of them without a reading or when it has unknowns.
        fun read(offered: List<CaptionLang>, reading: CaptionReading?): List<CaptionLang> =
            if (reading == null || reading.hasUnknown) offered
            else offered.filter { (reading.langs[it] ?: 0) > 0 }
    }
}
