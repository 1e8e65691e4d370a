package com.bellavan.cue.core

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.roundToLong

/**
 * Client-side value validation for input ASKs, so users are not invited to submit answers that
 * cannot be valid. Pure and transport-agnostic.
 */
public object AskValues {

    /**
     * The AskValue the validated response carries, normalized to snapped form. Returns null when
     * the response cannot be valid. Number inputs snap to the step grid half-up on the offset
     * ratio. Normalizing client-side keeps the rendered checkmark on the snapped value.
     */
    public fun normalize(spec: AskSpec, value: AskValue): AskValue? = when (spec) {
        is AskSpec.Choice -> {
            val option = value as? AskValue.Option
            option?.takeIf { it.key in spec.options }
        }
        is AskSpec.Multi -> {
            // A single Option is accepted as a one-element selection, so a multi ASK can take a
            // plain tap.
            val keys = (value as? AskValue.Options)?.keys ?: (value as? AskValue.Option)?.let { listOf(it.key) }
            // distinct() keeps first-seen order, and duplicates collapse before the max check:
            // ["a", "a"] counts as one choice.
            val unique = keys?.distinct()
            if (unique != null && unique.isNotEmpty() && unique.size <= spec.max && unique.all { it in spec.options }) {
                AskValue.Options(unique)
            } else {
                null
            }
        }
        is AskSpec.Rank -> {
            val keys = (value as? AskValue.Options)?.keys
            // A ranking must be a full permutation of the declared option keys, with no repeats
            // and no omissions.
            val valid = keys != null && keys.size == spec.options.size &&
                keys.distinct().size == keys.size && keys.toSet() == spec.options.keys
            if (valid) AskValue.Options(keys) else null
        }
        is AskSpec.Scale -> {
            val n = (value as? AskValue.Numeric)?.value
            // NaN fails because NaN never equals floor(NaN). Infinity needs its own check because
            // floor leaves it unchanged.
            val integral = n != null && n == floor(n) && !n.isInfinite()
            if (integral && n!!.toInt() in spec.min..spec.max) {
                // Converting through Int drops any sign on zero, so -0.0 is returned as 0.0.
                AskValue.Numeric(n.toInt().toDouble())
            } else {
                null
            }
        }
        is AskSpec.Number -> {
            val n = (value as? AskValue.Numeric)?.value
            if (n != null && n.isFinite() && n >= spec.min && n <= spec.max) {
                AskValue.Numeric(snap(spec, n))
            } else {
                null
            }
        }
    }

    /**
     * Snap half-up on the step grid. The offset ratio goes through its exact decimal value
     * (BigDecimal(Double)), then rounds half-up to 12 significant digits so that ties the raw
     * double misrepresents still land on the intended tick. The tick snaps by rounding the tick
     * count (never by accumulating a step value). A zero/negative step snaps to nothing; the
     * result is clamped to the declared max.
     */
    public fun snap(spec: AskSpec.Number, value: Double): Double {
        // With no usable step, the value passes through unsnapped and is capped at max.
        if (spec.step <= 0) return min(spec.max, value) // don't fabricate a snap
        val ratio = (value - spec.min) / spec.step
        // This guard rejects NaN and infinite ratios, which BigDecimal(Double) cannot represent. A
        // ratio such as 3.4999999999999996 becomes 3.5 at 12 digits, so it rounds up to 4 ticks.
        val ticks = if (abs(ratio) <= Double.MAX_VALUE) BigDecimal(ratio).round(MathContext(12)).toDouble().roundToLong() else return min(spec.max, value)
        // Rounding to six decimals removes float noise: 0 + 3 * 0.1 gives 0.30000000000000004,
        // which becomes 0.3.
        val snapped = BigDecimal(spec.min + ticks * spec.step).setScale(6, RoundingMode.HALF_UP).toDouble()
        return min(spec.max, snapped)
    }
}
