/*
 * Turns server-sent-event frames into typed room events by choosing a payload type from the
 * frame's event name and decoding its data text with the shared lenient roomJson. Most branches go
 * through tryDecode, so a malformed payload gives null rather than an exception. Some events, such
 * as presence, blackout, ended and joinQr, still yield an event with defaults when decoding fails.
 * Others, such as timer, question and goto, drop the frame instead.
 */
package com.bellavan.cue.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// ── Event decoding ──────────────────────────────────────────

val roomJson = Json { ignoreUnknownKeys = true; explicitNulls = false; coerceInputValues = true }

/**
 * Catches every Exception, so bad JSON or a payload of the wrong shape comes back as null.
 */
private inline fun <reified T> tryDecode(data: String): T? =
    try { roomJson.decodeFromString<T>(data) } catch (_: Exception) { null }

fun roomEventFrom(frame: SSEFrame): RoomEvent? {
    val raw = frame.data
    // A frame with no event name becomes "message", which matches no branch, so the function
    // returns null.
    return when (frame.event ?: "message") {
        "timer" -> tryDecode<TimerState>(raw)?.let { RoomEvent.Timer(it) }
        "state" -> tryDecode<RoomState>(raw)?.let { RoomEvent.State(it) }
        "questionStatus" -> tryDecode<QuestionStatusPayload>(raw)
            ?.takeIf { !it.id.isNullOrEmpty() && !it.status.isNullOrEmpty() }
            ?.let { RoomEvent.QuestionStatusChanged(it.id!!, it.status!!) }
        "lang" -> tryDecode<LangPayload>(raw)?.let { RoomEvent.Lang(it.lang) }
        "presence" -> RoomEvent.Presence(tryDecode<PresencePayload>(raw)?.count ?: 0)
        "media" -> RoomEvent.Media(tryDecode<MediaPayload>(raw)?.let { it.broadcaster })
        // Another client now controls this room.
        "authority" -> tryDecode<AuthorityPayload>(raw)?.let {
            RoomEvent.Authority(it.authorityId, it.ended)
        }
        // The room's available caption languages.
        "captionLangs" -> RoomEvent.CaptionLangs(
            try { RoomCaptionLangs.parse(roomJson.parseToJsonElement(raw)) } catch (_: Exception) { null }
        )
        "caption" -> tryDecode<CaptionPayload>(raw)?.let {
            // Missing ts, lang, text and final fall back to 0.0, empty strings and false, while
            // texts and slide pass through as decoded.
            RoomEvent.Caption(it.ts ?: 0.0, it.lang ?: "", it.text ?: "", it.texts, it.`final` ?: false, it.slide)
        }
        // A caption was revised; requires a positive finite ts, a lang and a text.
        "caption-revise" -> tryDecode<CaptionPayload>(raw)
            ?.takeIf { it.ts != null && it.ts.isFinite() && it.ts > 0 && !it.lang.isNullOrEmpty() && !it.text.isNullOrEmpty() }
            ?.let { RoomEvent.CaptionRevised(it.ts!!, it.lang!!, it.text!!) }
        "goto" -> tryDecode<GotoPayload>(raw)?.let {
            RoomEvent.Goto(RoomTuple(it.slideIndex, it.stepIndex), it.seq, it.participant)
        }
        "blackout" -> RoomEvent.Blackout(tryDecode<BlackoutPayload>(raw)?.on ?: false)
        "collect" -> RoomEvent.Collect(tryDecode<CollectPayload>(raw)?.show ?: false)
        "ended" -> RoomEvent.Ended(tryDecode<EndedPayload>(raw)?.ended ?: true)
        "ping" -> RoomEvent.Ping(tryDecode<PingPayload>(raw)?.now)
        // The join-QR toggle; `size` is normalized at decode.
        "joinQr" -> {
            val p = tryDecode<JoinQrPayload>(raw)
            RoomEvent.JoinQr(p?.show ?: false, JoinQrSize.normalize(p?.size))
        }
        // A question was posted. Requires an id; the asker's name is optional.
        "question" -> tryDecode<QuestionPayload>(raw)
            ?.takeIf { !it.id.isNullOrEmpty() }
            ?.let { RoomEvent.Question(it.id!!, it.ts ?: 0.0, it.slide, it.text ?: "", it.lang, it.name) }
        // Requires a non-empty string "askId"; a non-string "removed": true
        // deletes the ask, otherwise the frame is decoded as an ask.
        "ask" -> {
            // If the data fails to parse or is not a JSON object, obj is null, so id is null and
            // the frame is dropped.
            val obj = try { roomJson.parseToJsonElement(raw) as? JsonObject } catch (_: Exception) { null }
            val id = (obj?.get("askId") as? JsonPrimitive)?.takeIf { it.isString }?.content?.takeIf { it.isNotEmpty() }
            // Only a non-string primitive counts, so the string "true" does not remove the ask.
            // toBooleanStrictOrNull accepts only exactly true or false.
            val removed = (obj?.get("removed") as? JsonPrimitive)?.takeIf { !it.isString }?.content?.toBooleanStrictOrNull() == true
            when {
                id == null -> null
                // Removal is checked before askFrameFrom, so a removal frame needs nothing but the
                // id.
                removed -> RoomEvent.AskRemoved(id)
                else -> obj?.let { askFrameFrom(it) }?.let { RoomEvent.Ask(it) }
            }
        }
        "evicted" -> RoomEvent.Evicted(tryDecode<EvictedPayload>(raw)?.reason)
        else -> null
    }
}
