package com.bellavan.cue.core

import okhttp3.HttpUrl

/**
 * Pure origin extraction + warm throttle for [Preconnect].
 */
object PreconnectPolicy {
    /** Minimum gap between re-warms of the same origin (one minute). */
    const val MIN_INTERVAL_MS = 60 * 1000L

    /**
     * The given URLs reduced to origins (scheme, host, port), in order,
     * de-duplicated. Nulls and non-http(s) URLs are dropped.
     */
    fun origins(vararg urls: HttpUrl?): List<HttpUrl> =
        urls.filterNotNull()
            .filter { it.scheme == "https" || it.scheme == "http" }
            .map { HttpUrl.Builder().scheme(it.scheme).host(it.host).port(it.port).build() }
            .distinct()

    /** Whether an origin whose last warm was [lastWarmedAtMs] is due for
     *  another at [nowMs]. A clock that moved BACKWARD counts as due. */
    fun due(lastWarmedAtMs: Long?, nowMs: Long): Boolean =
        lastWarmedAtMs == null || nowMs - lastWarmedAtMs >= MIN_INTERVAL_MS || nowMs < lastWarmedAtMs
}
