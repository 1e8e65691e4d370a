package com.bellavan.cue.core

import com.bellavan.cue.R
import java.util.Locale
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Rules shared by room control calls: the claim body, sorting of refusals and bounded retry.
 */
object RoomCommandPolicy {
    /** The surface this client presents in claim bodies. */
    const val CLAIM_SURFACE = "app"

    /** The error text of a 403 that means this participant is not the recorded claim.
     *  Matched on the message, not the status alone. */
    const val NOT_THE_AUTHORITY = "not the authority"

    /**
     * Locale.ROOT keeps the match independent of the device locale. A null message never counts as
     * a lost claim.
     */
    fun isAuthorityLoss(status: Int, message: String?): Boolean =
        status == 403 && (message ?: "").lowercase(Locale.ROOT).contains(NOT_THE_AUTHORITY)

    /** The claim body's extra fields: the claim intent and the surface. */
    fun claimExtras(intent: ClaimIntent): JsonObject =
        buildJsonObject {
            put("intent", intent.wire)
            put("surface", CLAIM_SURFACE)
        }

    const val CLAIM_WAIT_MS = 8_000L

    const val LOG_TAG = "cue.rooms"

    /**
     * A 409 body whose `error` is `"held"`, parsed into the holder's `participantId` and
     * optional `surface`.
     *
     * Null when the body is not a recognized held refusal — the caller falls through to
     * [refusalMessage].
     */
    fun heldRefusal(status: Int, body: String): ClaimOutcome.Held? {
        if (status != 409 || body.isBlank()) return null
        return try {
            val obj = roomJson.parseToJsonElement(body).jsonObject
            // Any other error value, or none, is not a held refusal.
            if ((obj["error"] as? JsonPrimitive)?.contentOrNull != "held") return null
            val holder = obj["holder"] as? JsonObject ?: return null
            val participantId = (holder["participantId"] as? JsonPrimitive)?.contentOrNull
                ?: return null
            // An empty participantId is treated as an unparsed body, not as a holder.
            if (participantId.isEmpty()) return null
            ClaimOutcome.Held(
                holderId = participantId,
                surface = (holder["surface"] as? JsonPrimitive)?.contentOrNull,
            )
        } catch (_: Exception) {
            // Malformed JSON or a non-object body also falls through to refusalMessage.
            null
        }
    }

    /**
     * Getters build a fresh UiText on every read.
     */
    val COMMAND_UNREACHABLE: UiText get() = UiText.Res(R.string.core_command_unreachable)
    val COMMAND_THROTTLED: UiText get() = UiText.Res(R.string.core_command_throttled)
    val COMMAND_FAILED: UiText get() = UiText.Res(R.string.core_command_failed)

    /**
     * The shared sorting for room control calls. A lost claim returns null (dropping
     * authority is its own signal); a 429 is throttled, a negative status unreachable,
     * everything else failed.
     */
    fun refusalMessage(status: Int, message: String?): UiText? =
        if (isAuthorityLoss(status, message)) null
        else when {
            status == 429 -> COMMAND_THROTTLED
            // A negative status stands for a network error, not an HTTP reply.
            status < 0 -> COMMAND_UNREACHABLE
            else -> COMMAND_FAILED
        }

    /**
     * Whether a failed control POST is worth re-sending. Network error (`status < 0`),
     * 5xx, 408 and 429 are transient; other statuses are decisive.
     */
    fun isRetryable(status: Int): Boolean =
        status < 0 ||
            status >= 500 ||
            status == 408 ||
            status == 429

    /** Delay before the given retry attempt: 1 s up to the first, 2 s for the second, then 5 s. */
    fun retryBackoffMs(attempt: Int): Long =
        when {
            // Attempt zero or below also waits one second. Example: attempts 1, 2, 3, 4 wait 1 s,
            // 2 s, 5 s, 5 s.
            attempt <= 1 -> 1_000L
            attempt == 2 -> 2_000L
            else -> 5_000L
        }
}
