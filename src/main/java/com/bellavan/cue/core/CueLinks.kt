package com.bellavan.cue.core

import okhttp3.HttpUrl

/**
 * Builds the web viewer `/view/{deckId}` URL the user shares. An
 * `access = "link"` viewer gets its `k` share token appended; any other
 * access gets the bare viewer URL.
 */
object CueLinks {
    fun view(appOrigin: HttpUrl, deckId: String, access: String?, shareToken: String?): HttpUrl {
        // addPathSegment percent-encodes the deck id, so a slash in it stays inside one segment.
        val builder = appOrigin.newBuilder().addPathSegment("view").addPathSegment(deckId)
        // Access is matched case-insensitively; a null or empty token yields the bare viewer URL.
        if (access?.lowercase() == "link" && !shareToken.isNullOrEmpty()) {
            builder.addQueryParameter("k", shareToken)
        }
        return builder.build()
    }

    /**
     * Shareable live room link: `{app}/live/{deckId}?room={room}`.
     */
    fun live(appOrigin: HttpUrl, deckId: String, room: String): HttpUrl {
        return appOrigin.newBuilder()
            .addPathSegment("live")
            .addPathSegment(deckId)
            .addQueryParameter("room", room)
            .build()
    }
}
