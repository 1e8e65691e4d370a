package com.bellavan.cue.core

/** A frame parsed off the wire but not yet interpreted. */
data class SSEFrame(val event: String?, val data: String)
