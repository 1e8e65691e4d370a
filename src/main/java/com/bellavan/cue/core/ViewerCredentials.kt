package com.bellavan.cue.core

import okhttp3.HttpUrl

/**
 * The capability credentials an arrival URL carried: `?k=` (a share key) and `?r=`
 * (a recipient token).
 *
 * [NONE] (an empty `ViewerCredentials()`) means the deck was reached without either.
 */
data class ViewerCredentials(
    val shareKey: String? = null,
    val recipientToken: String? = null,
) {
    /**
     * The query string suffix (`k` before `r`), or an empty string when neither credential is set.
     * Built on a placeholder URL so the encoding goes through okhttp.
     */
    val query: String get() {
        val builder = PLACEHOLDER.newBuilder()
        shareKey?.let { builder.addQueryParameter("k", it) }
        recipientToken?.let { builder.addQueryParameter("r", it) }
        if (shareKey == null && recipientToken == null) return ""
        return "?" + (builder.build().encodedQuery ?: "")
    }

    companion object {
        /** No credentials. */
        val NONE: ViewerCredentials = ViewerCredentials()

        // Placeholder URL used only to assemble an encoded query string.
        private val PLACEHOLDER: HttpUrl = HttpUrl.Builder().scheme("https").host("x.invalid").build()

        /**
         * Extract the capability credentials from an arrival [HttpUrl]'s query `k=` and `r=`
         * parameters; empty values count as absent, and a null URL yields [NONE].
         */
        fun parse(url: HttpUrl?): ViewerCredentials {
            if (url == null) return NONE
            val shareKey = url.queryParameter("k").takeUnless { it.isNullOrEmpty() }
            val recipientToken = url.queryParameter("r").takeUnless { it.isNullOrEmpty() }
            return ViewerCredentials(shareKey = shareKey, recipientToken = recipientToken)
        }
    }
}
