package com.bellavan.cue.core

/** Aggregated result shapes. */
sealed interface AskAggregate {
    /** Count per option, with the top option if any. */
    data class Counts(
        val kind: String,
        val counts: Map<String, Int>,
        val top: String?
    ) : AskAggregate

    /** Score and first-place count per option, with the top option if any. */
    data class Rank(
        val scores: Map<String, Double>,
        val firsts: Map<String, Int>,
        val top: String?
    ) : AskAggregate

    /** Histogram of scale values plus their mean and median. */
    data class Scale(
        val histogram: List<Int>,
        val mean: Double,
        val median: Double
    ) : AskAggregate

    /** One numeric bin spanning [from] to [to] with its count. */
    data class Bin(val from: Double, val to: Double, val count: Int)

    /** Numeric bins plus the mean and median of the values. */
    data class Number(
        val bins: List<Bin>,
        val mean: Double,
        val median: Double
    ) : AskAggregate
}
