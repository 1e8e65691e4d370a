package com.bellavan.cue.core.update

import java.security.MessageDigest
import okhttp3.HttpUrl

/** Pure update decisions (no android.* / network). */
object UpdateLogic {
    /** True only for a remote versionCode strictly greater than the installed one. */
    fun isNewer(remoteCode: Long, installedCode: Long): Boolean = remoteCode > installedCode

    /** The APK URL is in-scope iff it stays on [appOrigin]'s origin (scheme, host, port). */
    fun resolveApkUrl(appOrigin: HttpUrl, apkUrl: String): HttpUrl? {
        val resolved = appOrigin.resolve(apkUrl) ?: return null
        // HttpUrl reports the scheme's default port, so ":443" matches an implicit port; a
        // subdomain fails the exact host check.
        return if (resolved.scheme == appOrigin.scheme && resolved.host == appOrigin.host && resolved.port == appOrigin.port) {
            resolved
        } else {
            null
        }
    }

    /**
     * 32 digest bytes give 64 lowercase hex chars.
     */
    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).toHex()

    /** Case-insensitive hex equality; surrounding whitespace in [expected] is ignored. */
    fun hexEquals(expected: String, actualHex: String): Boolean =
        expected.trim().equals(actualHex, ignoreCase = true) && expected.trim().length == actualHex.length
}

fun ByteArray.toHex(): String {
    val sb = StringBuilder(size * 2)
    for (b in this) {
        // The mask drops sign extension: byte -1 becomes 255, written "ff".
        val v = b.toInt() and 0xFF
        sb.append("0123456789abcdef"[v ushr 4])
        sb.append("0123456789abcdef"[v and 0x0F])
    }
    return sb.toString()
}
