package com.bellavan.cue.core.offline

/**
 * The response for an intercepted store request: a status, response headers (carrying the
 * content type and the CSP), and the raw bytes. Bridged to a real
 * `android.webkit.WebResourceResponse` at the WebView seam.
 */
data class ArtifactServeResponse(
    val status: Int,
    val headers: Map<String, String>,
    val body: ByteArray,
) {
    /**
     * Lookups use lowercase keys, so headers must be stored under lowercase names, as the
     * interceptor does.
     */
    val contentType: String? get() = headers["content-type"]
    /** True iff the response carries `X-Content-Type-Options: nosniff`. */
    val isNosniff: Boolean get() = headers["x-content-type-options"] == "nosniff"
    /** The response's CSP header value, if any. */
    val csp: String? get() = headers["content-security-policy"]

    // Compare the body by content, not by array identity.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ArtifactServeResponse) return false
        return status == other.status && headers == other.headers && body.contentEquals(other.body)
    }

    /**
     * Uses contentHashCode to match equals. An array's own hashCode is identity-based and would
     * break equal instances in hash sets.
     */
    override fun hashCode(): Int = (status * 31 + headers.hashCode()) * 31 + body.contentHashCode()
}
