package com.bellavan.cue.core.offline

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import kotlinx.coroutines.runBlocking

/**
 * Serves cached artifacts by the request URL's host and path. Navigations the origin gate
 * refuses get a 403, store URLs without a cached entry get a 404, and non-store URLs are left
 * to the WebView.
 */
class ArtifactSchemeInterceptor(
    private val disk: OfflineStoreDisk,
    private val urlOf: (WebResourceRequest) -> String? = { it.url?.toString() },
) {
    /** Returns null for a non-store URL (let Android handle). */
    fun answer(request: WebResourceRequest, loadedUrl: String?): ArtifactServeResponse? {
        val raw = urlOf(request) ?: return null
        // If the frame flag cannot be read, the request is treated as a subframe load.
        val isMainFrame = try {
            request.isForMainFrame
        } catch (_: Exception) {
            false
        }
        return answer(raw, loadedUrl, isMainFrame)
    }

    /**
     * URL-string overload. `rawUrl` is the requested URL; `loadedUrl` is the frame's
     * currently-loaded document (defaults to `rawUrl`, i.e. a top-frame load).
     */
    fun answer(rawUrl: String, loadedUrl: String? = rawUrl, isMainFrame: Boolean = false): ArtifactServeResponse? {
        // The gate runs before the host check, so even a non-store URL can get a 403.
        if (!OfflineStoreLogic.navigationAllowed(loadedUrl, rawUrl, isMainFrame)) {
            return BLOCKED
        }
        val host = OfflineStoreLogic.hostOfUrl(rawUrl)
        // An unparseable URL (empty host) or a foreign host returns null, and the WebView loads it
        // normally.
        if (host.isEmpty() || !OfflineStoreLogic.isStoreHost(host)) return null // not ours
        val path = OfflineStoreLogic.pathOfUrl(rawUrl)
        // Blocks the calling request thread until the disk read finishes; a missing entry becomes
        // a 404.
        val served = runBlocking { disk.serve(host, path) } ?: return NOT_FOUND
        val (entry, file, data) = served
        // The response is served under the entry's own store origin; without one, refuse.
        val origin = OfflineStoreLogic.storeOrigin(entry.deckId, entry.versionId) ?: return NOT_FOUND
        // Length comes from the byte count. nosniff makes the declared type binding, and no-store
        // keeps the WebView from caching a copy.
        return ArtifactServeResponse(
            status = 200,
            headers = mapOf(
                "content-type" to OfflineStoreLogic.contentType(file),
                "content-length" to data.size.toString(),
                "x-content-type-options" to "nosniff",
                "content-security-policy" to OfflineStoreLogic.csp(origin),
                "cache-control" to "no-store",
            ),
            body = data,
        )
    }

    /** The adapter: answer with a real Android [WebResourceResponse]. */
    fun intercept(request: WebResourceRequest, loadedUrl: String?): WebResourceResponse? =
        answer(request, loadedUrl)?.toWebResourceResponse()

    companion object {
        // Not cached: reflects the current cache state; stale copies must not be retained.
        val NOT_FOUND = ArtifactServeResponse(404,
            mapOf("content-type" to "text/plain; charset=utf-8", "x-content-type-options" to "nosniff",
                "cache-control" to "no-store"),
            "not found".toByteArray(Charsets.UTF_8))
        // Same headers as NOT_FOUND; only the status and body differ.
        val BLOCKED = ArtifactServeResponse(403,
            mapOf("content-type" to "text/plain; charset=utf-8", "x-content-type-options" to "nosniff",
                "cache-control" to "no-store"),
            "blocked".toByteArray(Charsets.UTF_8))
    }
}

/** Bridge the pure [ArtifactServeResponse] to a real [WebResourceResponse] for the WebView client. */
fun ArtifactServeResponse.toWebResourceResponse(): WebResourceResponse {
    // A response without content-type is handed over as generic binary.
    val ct = contentType ?: "application/octet-stream"
    val mime = ct.substringBefore(';').trim()
    // "text/html; charset=utf-8" gives mime "text/html" and charset "utf-8"; with no "charset=",
    // charset is null.
    val charset = ct.substringAfter("charset=", "").trim().ifEmpty { null }
    // Any status other than 200 or 403 is labelled "Not Found".
    val reason = when (status) { 200 -> "OK"; 403 -> "Forbidden"; else -> "Not Found" }
    return WebResourceResponse(mime, charset, status, reason, headers, ByteArrayInputStream(body))
}
