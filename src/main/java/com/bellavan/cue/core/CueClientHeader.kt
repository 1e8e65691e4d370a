package com.bellavan.cue.core

import okhttp3.Interceptor

/**
 * Builds the client-identification header and an OkHttp interceptor that
 * adds it to requests.
 */
object CueClientHeader {
    /** The header name. */
    const val NAME = "x-cue-client"

    /**
     * `x-cue-client: android/<versionName>+<versionCode>`
     * e.g. `android/1.1+2`.
     */
    fun value(versionName: String, versionCode: Int): String =
        "android/$versionName+$versionCode"

    /**
     * OkHttp interceptor stamping [value] onto every request it handles.
     */
    fun interceptor(value: String): Interceptor = Interceptor { chain ->
        chain.proceed(
            chain.request().newBuilder()
                .header(NAME, value)
                .build(),
        )
    }
}
