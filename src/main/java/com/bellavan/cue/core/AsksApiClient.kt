package com.bellavan.cue.core

import com.bellavan.cue.R
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Audience-asks commands, posted as JSON to the presentation endpoints; auth rides inside
 * the body as `token`.
 */
open class AsksApi(private val api: CueApi) {

    /** Wire state codes of an ask. */
    object StateCode {
        const val OPEN = "open"
        const val CLOSED = "closed"
        const val IDLE = "idle"
        const val ROUNDS = "rounds"
        const val REHEARSAL = "rehearsal"
    }

    /** [AsksApi.state]'s reply: the board's asks by id, and this token's own replies. */
    data class StateResult(
        val asks: Map<String, AskFrame> = emptyMap(),
        val mine: Map<String, AskMine> = emptyMap(),
    )

    /**
     * An operator-control act's outcome.
     * [removed] true ⇒ the ask is gone and [frame] is null.
     */
    sealed interface ActionResult {
        data class Done(val changed: Boolean, val relayed: Boolean, val frame: AskFrame?, val removed: Boolean) : ActionResult
        data class Refused(val reason: Refusal) : ActionResult
    }

    /**
     * A respond's outcome. [created] is true for a 201 reply and false otherwise.
     */
    sealed interface RespondResult {
        data class Stored(val askId: String, val round: Int, val value: AskValue?, val created: Boolean) : RespondResult
        data class Refused(val reason: Refusal) : RespondResult
    }

    sealed interface Refusal {
        /** No network, or an unexpected HTTP failure. */
        data class Unreachable(val message: UiText) : Refusal

        /** 403. */
        data object Forbidden : Refusal

        /** 404. */
        data object UnknownAsk : Refusal

        /** 409 with code `closed`. */
        data object Closed : Refusal

        /** 429 with code `cap`. */
        data object Cap : Refusal

        /** 429 otherwise — wait [seconds] and retry. */
        data class Rate(val seconds: Int) : Refusal

        /** 410. */
        data object Gone : Refusal

        /** Any other 409 that carries a `code`. */
        data class State(val code: String) : Refusal

        /** 400 — the server's error text, or a fallback. */
        data class Invalid(val message: UiText) : Refusal
    }

    /**
     * Posts one operator [action] on an ask and reads the acted ask's frame out of `ask`.
     */
    open suspend fun act(presentationId: String, token: String, askId: String, action: String, slide: Int? = null): ActionResult {
        val body = buildJsonObject {
            put("token", token)
            put("askId", askId)
            put("action", action)
            // A negative slide is left out of the body rather than sent.
            slide?.takeIf { it >= 0 }?.let { put("slide", it) }
        }
        // A failed post() is reported as Unreachable with the offline text; an HTTP error status
        // goes through refusalFrom.
        val r = post("/api/presentations/$presentationId/asks", body) ?: return ActionResult.Refused(Refusal.Unreachable(OFFLINE))
        return if (r.code in 200..299) {
            val obj = parse(r.body)
            val ask = obj?.get("ask") as? JsonObject
            // Only a JSON boolean counts; a quoted "true" leaves the ask treated as present.
            val removed = (ask?.get("removed") as? JsonPrimitive)?.takeIf { !it.isString }?.content?.toBooleanStrictOrNull() == true
            // A missing or non-boolean `changed` or `relayed` counts as true.
            ActionResult.Done(
                changed = bool(obj, "changed") ?: true,
                relayed = bool(obj, "relayed") ?: true,
                frame = if (removed) null else askFrameFrom(ask),
                removed = removed,
            )
        } else {
            ActionResult.Refused(refusalFrom(r))
        }
    }

    /**
     * Stores this client's reply [value] to an ask. [slide] is sent only when non-negative,
     * [lang] only when it looks like a language tag.
     */
    open suspend fun respond(
        presentationId: String,
        token: String,
        askId: String,
        value: AskValue,
        client: String,
        slide: Int? = null,
        lang: String? = null,
    ): RespondResult {
        val body = buildJsonObject {
            put("token", token); put("askId", askId); put("value", value.toJson()); put("client", client)
            slide?.takeIf { it >= 0 }?.let { put("slide", it) }
            lang?.takeIf { it.matches(LANG_RE) }?.let { put("lang", it) }
        }
        val r = post("/api/presentations/$presentationId/respond", body) ?: return RespondResult.Refused(Refusal.Unreachable(OFFLINE))
        return if (r.code in 200..299) {
            val obj = parse(r.body)
            // When the reply lacks a field, the request's askId stands in, and the round defaults
            // to 1.
            RespondResult.Stored(
                askId = string(obj, "askId") ?: askId,
                round = number(obj, "round")?.toInt() ?: 1,
                value = askValueFrom(obj?.get("value")),
                created = r.code == 201,
            )
        } else RespondResult.Refused(refusalFrom(r))
    }

    /**
     * Reads the board's asks and this token's own replies; null when unreachable or refused.
     */
    open suspend fun state(presentationId: String, token: String, client: String? = null): StateResult? {
        val body = buildJsonObject { put("token", token); client?.let { put("client", it) } }
        val r = post("/api/presentations/$presentationId/asks/state", body) ?: return null
        if (r.code !in 200..299) return null
        // A 2xx reply with an unreadable or non-object body yields an empty result, not null, so
        // callers can tell it apart from a failure.
        val obj = parse(r.body) ?: return StateResult()
        return StateResult(askFramesFrom(obj["asks"]), askMinesFrom(obj["mine"]))
    }

    /**
     * Any thrown failure, such as a timeout or DNS error, becomes null, which callers map to
     * OFFLINE or null.
     */
    private suspend fun post(path: String, body: JsonObject): CueApi.HttpResult? = try {
        api.send(api.resolve(path), "POST", "application/json", body.toString(), timeouts = CueApi.Timeouts.Command)
    } catch (_: Exception) { null }

    private fun parse(body: String): JsonObject? = try {
        api.json.parseToJsonElement(body) as? JsonObject
    } catch (_: Exception) { null }

    /**
     * Only JSON strings are returned; a number under the key gives null.
     */
    private fun string(obj: JsonObject?, key: String): String? =
        (obj?.get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content

    /**
     * Quoted numbers are ignored. A caller's toInt truncates, so 2.9 becomes 2.
     */
    private fun number(obj: JsonObject?, key: String): Double? =
        (obj?.get(key) as? JsonPrimitive)?.takeUnless { it.isString }?.content?.toDoubleOrNull()

    private fun bool(obj: JsonObject?, key: String): Boolean? =
        (obj?.get(key) as? JsonPrimitive)?.takeUnless { it.isString }?.content?.toBooleanStrictOrNull()

    private fun refusalFrom(r: CueApi.HttpResult): Refusal {
        val obj = parse(r.body)
        val code = string(obj, "code")
        val error = string(obj, "error")
        // Order matters: 403, 410 and 404 win whatever the body says, and the capped 429 must be
        // tested before the plain 429. A 409 with no string `code` falls through to Unreachable.
        return when {
            r.code == 403 -> Refusal.Forbidden
            r.code == 410 -> Refusal.Gone
            r.code == 404 -> Refusal.UnknownAsk
            r.code == 429 && code == CAP -> Refusal.Cap
            r.code == 429 -> Refusal.Rate(retryAfter(r))
            r.code == 409 && code == RATE_CLOSED -> Refusal.Closed
            r.code == 409 && code != null -> Refusal.State(code)
            r.code == 400 -> Refusal.Invalid(UserFacingError.serverText(error, UiText.Res(R.string.core_asks_invalid)))
            else -> Refusal.Unreachable(UserFacingError.serverText(error, UiText.Res(R.string.core_asks_failed_http, r.code)))
        }
    }

    /**
     * Only a whole number of seconds is read; a date form or junk gives DEFAULT_RETRY_SECONDS. For
     * example, "0" becomes 1 and "120" becomes 30.
     */
    private fun retryAfter(r: CueApi.HttpResult): Int =
        r.header("retry-after")?.trim()?.toIntOrNull()?.coerceIn(1, MAX_RETRY_SECONDS) ?: DEFAULT_RETRY_SECONDS

    companion object {
        private val OFFLINE: UiText get() = UiText.Res(R.string.core_asks_offline)
        private const val CAP = "cap"
        private const val RATE_CLOSED = "closed"
        const val DEFAULT_RETRY_SECONDS = 2
        const val MAX_RETRY_SECONDS = 30
        /**
         * Allows 2 to 16 letters, digits or hyphens, starting with a letter or digit. "en-US"
         * passes; "e" and "-en" do not.
         */
        private val LANG_RE = Regex("^[A-Za-z0-9][A-Za-z0-9-]{1,15}$")
    }
}
