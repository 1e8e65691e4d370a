/*
 * Holds a serializable snapshot of a room's shared state; every field has a default, so JSON
 * missing any key still decodes to a complete object.
 */
package com.bellavan.cue.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The asks map is decoded through AskFramesMapSerializer instead of the default map serializer,
 * while captionLangs stays a raw JsonElement whose shape is not checked here.
 */
@Serializable
data class RoomState(
    val tuple: RoomTuple = RoomTuple(),
    val authorityId: String? = null,
    val broadcaster: String? = null,
    val count: Int = 0,
    val timer: TimerState = TimerState(),
    val blackout: Boolean = false,
    val ended: Boolean = false,
    val collect: Boolean = false,
    val joinQr: Boolean = false,
    val joinQrSize: String = "corner",
    val lang: String? = null,
    val seq: Long? = null,
    val seqParticipant: String? = null,
    val now: Double? = null,
    @Serializable(with = AskFramesMapSerializer::class)
    val asks: Map<String, AskFrame>? = null,
    val captionLangs: JsonElement? = null,
)
