/*
 * Answers WebView permission requests. Audio and video capture are granted only when the
 * requesting origin has the same host and scheme as appOrigin, and every other request is denied.
 */
package com.bellavan.cue.ui.present

import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import okhttp3.HttpUrl

/** Grant mic/camera ONLY to the app origin. */
internal class AvChromeClient(private val appOrigin: HttpUrl) : WebChromeClient() {

    private fun isPermitted(resource: String): Boolean =
        resource == PermissionRequest.RESOURCE_AUDIO_CAPTURE ||
            resource == PermissionRequest.RESOURCE_VIDEO_CAPTURE

    override fun onPermissionRequest(request: PermissionRequest) {
        val origin = request.origin
        // A null origin always fails this check, so the request is denied.
        val originOk = origin != null &&
            origin.host == appOrigin.host &&
            origin.scheme == appOrigin.scheme
        // Other resources are filtered out, so a request for [audio, midi] from the app origin is
        // granted only audio. A request with no audio or video is denied.
        val granted = request.resources.filter(::isPermitted).toTypedArray()
        if (originOk && granted.isNotEmpty()) {
            request.grant(granted)
        } else {
            request.deny()
        }
    }
}
