package com.bellavan.cue.core

import kotlinx.serialization.Serializable

/** Where the audience is right now. */
@Serializable
data class RoomTuple(val slideIndex: Int = 0, val stepIndex: Int = 0)
