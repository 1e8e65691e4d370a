package com.bellavan.cue.core.offline

import java.time.Instant

/** The store records' time stamps: ISO-8601 instants, written and read in one form. */
object OfflineTime {
    fun instant(value: String): Instant = Instant.parse(value)

    fun stamp(instant: Instant): String = instant.toString()
}
