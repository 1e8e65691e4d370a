package com.bellavan.cue.ui.share

import kotlinx.serialization.Serializable

/**
 * Only grants has no default, so decoding fails without it while the other fields may be absent.
 * Email lookups ignore case and scan linearly, so the first of duplicate reason entries wins.
 */
@Serializable
data class GrantsResponse(
    val grants: List<Grant>,
    val notified: Boolean = false,
    val notifyReason: String? = null,
    /** Recipients that have access only through a group grant (no direct row).
     *  Defaults to empty when the field is absent from the JSON. */
    val groupEmails: List<String> = emptyList(),
    /** Per-recipient access reasons. Defaults to empty when the field is
     *  absent from the JSON; see [reasonsFor]. */
    val reasons: List<GrantReasons> = emptyList(),
) {
    /**
     * The first [GrantReasons] entry matching [email] (case-insensitive), or
     * null if there is no reason for that address.
     */
    fun reasonsFor(email: String): GrantReasons? =
        reasons.firstOrNull { it.email.equals(email, ignoreCase = true) }

    /**
     * True if [email] is present only because of a group grant — no direct row.
     */
    fun isGroupOnly(email: String): Boolean =
        groupEmails.any { it.equals(email, ignoreCase = true) }

    /** Active grants, case-insensitively sorted by recipient. */
    fun getActiveGrants(): List<Grant> =
        grants.filter { it.isActive }.sortedWith(
            compareBy(String.CASE_INSENSITIVE_ORDER) { it.email },
        )
}
