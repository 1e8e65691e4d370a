package com.bellavan.cue.core

/**
 * The canonical tier ladder, weakest to strongest.
 */
public object MediaTiers {
    /**
     * Order is the ranking: rank() is the list index, so inserting or reordering shifts every
     * comparison.
     */
    public val ALL: List<String> = listOf("lite", "phone", "desktop", "stage")

    /** Position on the ladder; -1 when [tier] is not a rung. */
    public fun rank(tier: String): Int = ALL.indexOf(tier)

    /** True when [value] names a real rung. */
    public fun isTier(value: String?): Boolean = value != null && value in ALL
}
