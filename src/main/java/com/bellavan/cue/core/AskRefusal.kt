package com.bellavan.cue.core

/** Refusal reasons. */
object AskRefusal { const val CAP = "cap"; const val RATE = "rate" }
