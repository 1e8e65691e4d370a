/*
 * Models every inbound room-channel message as one case of a sealed interface, so a `when` over
 * RoomEvent can be exhaustive without an else branch. Open is a payload-free singleton, and all
 * other cases are data classes whose fields hold the parsed values.
 */
package com.bellavan.cue.core

/**
 * Parsed inbound room-channel events, as one sealed type.
 */
sealed interface RoomEvent {
    /**
     * As a data object, Open has one instance with value-style equals and toString, so it can be
     * matched directly.
     */
    data object Open : RoomEvent
    data class State(val state: RoomState) : RoomEvent
    /**
     * The nullable slide defaults to null, so parsers may omit it when constructing.
     */
    data class Caption(
        val ts: Double, val lang: String, val text: String,
        val texts: Map<String, String>?, val final: Boolean,
        val slide: Int? = null,
    ) : RoomEvent
    data class Timer(val timer: TimerState) : RoomEvent
    data class JoinQr(val show: Boolean, val size: String) : RoomEvent
    data class CaptionLangs(val langs: RoomCaptionLangs?) : RoomEvent
    data class Lang(val lang: String?) : RoomEvent
    /**
     * Only tuple is required; seq and participant default to null.
     */
    data class Goto(val tuple: RoomTuple, val seq: Long? = null, val participant: String? = null) : RoomEvent
    data class Question(
        val id: String, val ts: Double, val slide: Int?, val text: String,
        val lang: String?, val name: String?,
    ) : RoomEvent
    data class Collect(val show: Boolean) : RoomEvent
    data class Ended(val ended: Boolean) : RoomEvent
    data class Presence(val count: Int) : RoomEvent
    data class Ask(val frame: AskFrame) : RoomEvent
    data class AskRemoved(val askId: String) : RoomEvent
    data class Blackout(val on: Boolean) : RoomEvent
    /** The authority-of-record changed. */
    data class Authority(val authorityId: String?, val ended: Boolean?) : RoomEvent
    data class Ping(val now: Double?) : RoomEvent
    data class Evicted(val reason: String?) : RoomEvent
    data class Media(val broadcaster: String?) : RoomEvent
    data class QuestionStatusChanged(val id: String, val status: String) : RoomEvent
    data class CaptionRevised(val ts: Double, val lang: String, val text: String) : RoomEvent
}
