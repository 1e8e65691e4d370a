package com.bellavan.cue.core

/** The state code of a refusal: the state's own code, "closed" for a closed refusal, else null. */
public val AsksApi.Refusal.stateCode: String?
    get() = when (this) {
        is AsksApi.Refusal.State -> code
        is AsksApi.Refusal.Closed -> "closed"
        else -> null
    }
