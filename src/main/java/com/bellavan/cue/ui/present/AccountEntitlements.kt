package com.bellavan.cue.ui.present

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/** The account entitlements envelope. */
@Serializable
data class AccountEntitlements(
    val plan: String? = null,
    val caps: JsonObject = JsonObject(emptyMap()),
    val held: Boolean = false,
    val mayCaption: Boolean? = null,
) {
    /** Whether [capability] is granted — `caps[capability]` is the boolean `true`. */
    fun has(capability: String): Boolean =
        (caps[capability] as? JsonPrimitive)?.booleanOrNull == true
}
