package com.bellavan.cue.ui.live

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bellavan.cue.core.AskSpec
import com.bellavan.cue.core.AskValue
import com.bellavan.cue.core.AskValues
import com.bellavan.cue.core.orderedOptionKeys
import kotlin.math.roundToInt

/**
 * The mutable, per-kind selection state for one ask on screen.
 *
 * It is seeded from any prior answer for that ask (`initial`), keeping only what
 * is still valid for the [spec]. [adoptPicks] migrates picks from another draft
 * of the same ask onto this one — by KEY for option kinds and by LEVEL for a
 * scale, so labels/counts/order need not match.
 *
 * The carried [value] is re-normalized against the [AskSpec] on every read.
 */
class AnswerDraft(
    val askId: String,
    val spec: AskSpec,
    initial: AskValue? = null,
) {
    /**
     * Every key check and the default ranking use this list and its order.
     */
    val optionKeys: List<String> = spec.orderedOptionKeys()

    /**
     * There is one state per kind, and only the one matching the spec kind is ever set.
     */
    var choice by mutableStateOf<String?>(null);  private set
    var multi by mutableStateOf<List<String>>(emptyList());  private set
    var scale by mutableStateOf<Int?>(null);      private set
    var number by mutableStateOf<Double?>(null);  private set
    var rank by mutableStateOf<List<String>>(emptyList());  private set

    init {
        when (spec) {
            // Seed, but only what's still valid: an unknown key, or picks beyond the
            // multi max, are discarded. Stored RAW here; re-normalized in [value].
            is AskSpec.Choice -> {
                // A prior answer of the wrong value kind seeds nothing.
                val key = (initial as? AskValue.Option)?.key
                choice = if (key != null && key in optionKeys) key else null
            }
            is AskSpec.Multi ->
                multi = (initial as? AskValue.Options)?.keys
                    ?.filter { it in optionKeys }?.take(spec.max) ?: emptyList()
            is AskSpec.Scale -> {
                val n = (initial as? AskValue.Numeric)?.value?.roundToInt()
                // Rounds first, so 3.6 becomes 4. An out-of-range prior is dropped rather than
                // clamped, unlike setScale.
                scale = n?.takeIf { it <= spec.max && spec.min <= it }
            }
            is AskSpec.Number -> number = (initial as? AskValue.Numeric)?.value
            // Keep a prior ranking ONLY if it's an exact key-set; otherwise fall back
            // to the spec order.
            is AskSpec.Rank -> {
                val prior = (initial as? AskValue.Options)?.keys ?: emptyList()
                // The size check also rejects duplicates: [a,a,b,c] has the right key set but the
                // wrong size for [a,b,c].
                rank = if (prior.size == optionKeys.size && prior.toSet() == optionKeys.toSet())
                    prior else optionKeys
            }
        }
    }

    // ── choice ──────────────────────────────────────────────────────────────
    fun pick(key: String) { if (key in optionKeys) choice = key }

    // ── multi ───────────────────────────────────────────────────────────────
    fun toggle(key: String) {
        if (key !in optionKeys) return
        // Toggling has no effect unless the spec is Multi.
        val m = (spec as? AskSpec.Multi) ?: return
        multi = when {
            key in multi -> multi - key
            // At max, a new key is ignored rather than replacing an older pick.
            multi.size < m.max -> multi + key
            else -> multi
        }
    }
    /** True when this option cannot be toggled on because `max` is already reached.
     *  Selected options return false so they can be untoggled. */
    fun multiIsFull(key: String): Boolean {
        val m = (spec as? AskSpec.Multi) ?: return false
        return key !in multi && multi.size >= m.max
    }

    // ── scale ───────────────────────────────────────────────────────────────
    fun setScale(value: Int) {
        val s = (spec as? AskSpec.Scale) ?: return
        scale = value.coerceIn(s.min, s.max)
    }

    // ── number ──────────────────────────────────────────────────────────────
    fun setNumber(value: Double) {
        val n = (spec as? AskSpec.Number) ?: return
        number = AskValues.snap(n, value.coerceIn(n.min, n.max))
    }
    fun nudge(steps: Int) {
        val n = (spec as? AskSpec.Number) ?: return
        // An untouched number starts from min, so nudge(1) gives min + step before the clamp and
        // snap.
        setNumber((number ?: n.min) + steps * n.step)
    }

    // ── rank ────────────────────────────────────────────────────────────────
    fun moveUp(key: String) = move(key, -1)
    fun moveDown(key: String) = move(key, +1)
    private fun move(key: String, delta: Int) {
        val i = rank.indexOf(key)
        if (i < 0) return
        val j = i + delta
        // There is no wrap-around: the top key can't move up, and the bottom key can't move down.
        if (j !in rank.indices) return
        // This is an adjacent swap. Moving c up in [a,b,c] removes index 2 and inserts at 1,
        // giving [a,c,b].
        rank = rank.toMutableList().also { it.removeAt(i); it.add(j, key) }
    }

    // ── readback ────────────────────────────────────────────────────────────
    /**
     * The current pick as an [AskValue] in normalized form, or null when nothing
     * is selected (a multi with no picks, an untouched scale/number/ranking).
     * Always returned through [AskValues.normalize].
     */
    val value: AskValue?
        get() = when (spec) {
            is AskSpec.Choice -> choice?.let { AskValue.Option(it) }
            is AskSpec.Multi -> multi.takeIf { it.isNotEmpty() }?.let { AskValue.Options(it) }
            is AskSpec.Scale -> scale?.let { AskValue.Numeric(it.toDouble()) }
            is AskSpec.Number -> number?.let { AskValue.Numeric(it) }
            is AskSpec.Rank -> rank.takeIf { it.isNotEmpty() }?.let { AskValue.Options(it) }
        }?.let { AskValues.normalize(spec, it) }

    /**
     * Each read recomputes and normalizes value.
     */
    val canSubmit: Boolean get() = value != null

    /**
     * Migrate another draft's picks onto THIS draft, by key (option kinds) or
     * level (scale), through the same pick/toggle/set operations a user would
     * use, so keys absent from this spec are ignored. No-op across differing
     * ask ids.
     */
    fun adoptPicks(other: AnswerDraft) {
        if (other.askId != this.askId) return
        when (spec) {
            is AskSpec.Choice -> other.choice?.let { pick(it) }
            is AskSpec.Multi -> {
                // Set semantics survive a label/count/order drift: untoggle picks the
                // other draft lacks, then add the other's picks (bounded by max).
                multi.filter { it !in other.multi }.forEach { toggle(it) }
                // The filter runs after the untoggles, so the freed slots can take the other
                // draft's picks before max is hit.
                other.multi.filter { it !in multi }.forEach { toggle(it) }
            }
            is AskSpec.Scale -> other.scale?.let { setScale(it) }
            is AskSpec.Number -> other.number?.let { setNumber(it) }
            // Move each key up until it sits no lower than its position in the
            // other ranking.
            is AskSpec.Rank -> {
                // Keys before i already sit in place, so each key stops exactly at i. Keys missing
                // here have indexOf -1 and are skipped.
                other.rank.forEachIndexed { i, key ->
                    while (rank.indexOf(key) > i) moveUp(key)
                }
            }
        }
    }
}
