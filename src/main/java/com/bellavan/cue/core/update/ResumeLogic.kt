package com.bellavan.cue.core.update

import java.util.Locale

// Pure (no Android/IO) decision logic for resumable APK download. Kept free of any
// platform type so it is unit-testable on the JVM.
object ResumeLogic {

    private val HEX_64 = Regex("^[0-9a-fA-F]{64}$")

    /**
     * Trusted resume-file stem for [sha256], or null if it is not a clean 64-hex SHA-256.
     * Only an exact 64-hex value is accepted and it is lowercased; any path-ish input
     * ("../", "/", backslashes) fails the anchored regex.
     */
    fun stem(sha256: String): String? =
        sha256.trim().takeIf { HEX_64.matches(it) }?.lowercase()

    /**
     * All three names begin with "$stem.apk", so isStale keeps the part, final and validator files
     * of the current APK together.
     */
    fun partName(stem: String) = "$stem.apk.part"
    fun finalName(stem: String) = "$stem.apk"
    fun validatorName(stem: String) = "$stem.apk.validator"

    /** True when [fileName] belongs to a different APK than [keepStem] (or keepStem is null). */
    fun isStale(fileName: String, keepStem: String?): Boolean =
        keepStem == null || !fileName.startsWith("$keepStem.apk")

    /**
     * Resume headers. Sent only when there are bytes to resume and a validator was saved;
     * a missing/blank validator yields no headers, i.e. a full restart.
     */
    fun rangeHeaders(offset: Long, validator: String?): Map<String, String> =
        if (offset > 0 && !validator.isNullOrBlank()) {
            // With If-Range, a server whose copy no longer matches the validator answers 200 with
            // the whole file, which decide writes from zero.
            mapOf("Range" to "bytes=$offset-", "If-Range" to validator)
        } else {
            emptyMap()
        }

    data class ContentRange(val start: Long, val end: Long, val total: Long?)

    /** Parses an RFC 7233 `Content-Range: bytes <start>-<end>/<total|*>`; null if malformed. */
    fun parseContentRange(header: String?): ContentRange? =
        header
            ?.let { "^\\s*bytes\\s+(\\d+)-(\\d+)/(\\d+|\\*)\\s*$".toRegex(RegexOption.IGNORE_CASE).find(it) }
            ?.let {
                val start = it.groupValues[1].toLongOrNull() ?: return null
                val end = it.groupValues[2].toLongOrNull() ?: return null
                // A "*" total means the size is unknown; it becomes null, and fraction then
                // reports -1.
                val total = it.groupValues[3].let { t -> if (t == "*") null else t.toLongOrNull() ?: return null }
                // Reject inverted ranges and ranges ending at or past the total (e.g. `5-2/10`, `5-9/5`).
                if (end < start || (total != null && end >= total)) return null
                ContentRange(start, end, total)
            }

    sealed interface Decision {
        data object WriteFromZero : Decision
        data class Append(val total: Long?) : Decision
        data object DiscardAndRestart : Decision
        data class Fail(val code: Int) : Decision
    }

    /**
     * Maps (status [code], [contentRange], current [offset]) to what to do. 200 is a full
     * response written from zero. Only a 206 whose Content-Range starts at [offset] is
     * appended, with the total taken from Content-Range; any other 206 and a 416 restart
     * the download. Every other code fails.
     */
    fun decide(code: Int, contentRange: String?, offset: Long): Decision {
        return when (code) {
            200 -> Decision.WriteFromZero
            206 -> {
                val range = parseContentRange(contentRange)
                // A range starting anywhere but the current offset would put bytes at the wrong
                // position in the part file, e.g. start 0 with offset 500.
                if (range != null && range.start == offset) Decision.Append(range.total)
                else Decision.DiscardAndRestart
            }
            // 416 means the requested offset cannot be served, so the saved bytes are dropped.
            416 -> Decision.DiscardAndRestart
            else -> Decision.Fail(code)
        }
    }

    /** Download fraction, or -1 when the total size is unknown. */
    fun fraction(written: Long, total: Long?): Float =
        if (total != null && total > 0) (written.toFloat() / total).coerceIn(0f, 1f) else -1f

    /**
     * Server errors, 408 and 429 may succeed on retry; other 4xx codes are treated as final.
     */
    fun isRetryableStatus(code: Int): Boolean =
        code >= 500 || code == 408 || code == 429
}
