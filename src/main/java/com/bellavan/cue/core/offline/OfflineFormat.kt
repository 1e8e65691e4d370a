package com.bellavan.cue.core.offline

import com.bellavan.cue.R
import com.bellavan.cue.core.UiText
import java.time.Instant
import java.time.ZoneId

/**
 * Display formatting for the offline surface — pure functions of a byte count /
 * instant. Sizes use decimal units (kB/MB/GB/TB); the byte count itself is
 * plural-aware, the stamp is locale/zone-aware.
 */
object OfflineFormat {

    /** Decimal-unit byte size; counts below 1000 use the plural byte resource. */
    fun byteText(bytes: Long): UiText {
        // Any count under 1000, including zero, goes to the plural resource so the byte word
        // agrees with the number.
        if (bytes < 1000L) {
            val n = bytes.toInt()
            return UiText.Plural(R.plurals.core_bytes, n, n)
        }
        val units = listOf("kB", "MB", "GB", "TB")
        var value = bytes.toDouble() / 1000.0
        var unitIndex = 0
        // Scaling stops at TB, so 5,000,000,000,000,000 bytes shows as 5000 TB.
        while (Math.round(value * 10.0) / 10.0 >= 1000.0 && unitIndex < units.lastIndex) {
            value /= 1000.0
            unitIndex += 1
        }
        // One decimal place; whole values use their own resource.
        val rounded = Math.round(value * 10.0) / 10.0
        // The comparison uses the rounded value: 1,234,567 bytes is 1.2 MB (fraction), and
        // 2,000,000 is 2.0 MB (whole).
        val id = if (rounded == Math.floor(rounded)) R.string.core_byte_size_whole else R.string.core_byte_size_fraction
        return UiText.Res(id, rounded, units[unitIndex])
    }

    /** A short stamp for an instant — time only on the same day as [now], weekday and time otherwise. */
    fun stamp(instant: Instant, now: Instant = Instant.now(), zone: ZoneId = ZoneId.systemDefault()): UiText {
        val then = instant.atZone(zone)
        val nowZoned = now.atZone(zone)
        // This compares calendar dates in the given zone, not elapsed time, so 23:59 yesterday
        // gets a weekday.
        val pattern =
            if (then.toLocalDate() == nowZoned.toLocalDate()) "jm"
            else "EEEjm"
        return UiText.DateTime(instant.toEpochMilli(), pattern, zone)
    }
}
