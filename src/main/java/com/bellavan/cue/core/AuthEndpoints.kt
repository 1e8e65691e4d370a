/*
 * Builds the URLs and form bodies for Auth.js email sign-in, and starts and checks a native Google
 * sign-in that uses PKCE. nativeGoogleRequest makes a random state, nonce and verifier, and
 * returns them with the start URL. The caller keeps them for the later redirect, which
 * parseNativeGoogleCallback accepts only for the exact https host and path, with one code and one
 * state of fixed shapes. Every free-form query value goes through the private percent-encoder.
 */
package com.bellavan.cue.core

import android.net.Uri
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import okhttp3.HttpUrl
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/**
 * Auth.js email sign-in and native Google sign-in endpoints.
 */
object AuthEndpoints {
    const val NATIVE_CLIENT_ID = "cue-android"

    const val NATIVE_REDIRECT_HOST = "app.example"

    const val NATIVE_REDIRECT_PATH = "/auth/native/callback/android"

    const val NATIVE_REDIRECT_URI =
        "https://$NATIVE_REDIRECT_HOST$NATIVE_REDIRECT_PATH"

    fun callbackUrl(origin: HttpUrl, token: String, email: String): HttpUrl =
        origin.newBuilder()
            .encodedPath("/api/auth/callback/email")
            .encodedQuery(
                buildString {
                    append("token=")
                    append(encode(token))
                    append("&email=")
                    append(encode(email))
                    // The post-sign-in target is always the site root, "/" encoded as %2F.
                    append("&callbackUrl=%2F")
                },
            )
            .build()

    fun signinEmailForm(csrfToken: String, email: String): String =
        buildString {
            append("csrfToken=")
            append(encode(csrfToken))
            append("&email=")
            append(encode(email))
            append("&callbackUrl=%2F")
        }

    /** Starts Auth.js Google OAuth outside the WebView with PKCE; the result arrives on the https redirect URI. */
    fun nativeGoogleRequest(origin: HttpUrl): NativeAuthorizationRequest {
        val state = randomBase64Url()
        val nonce = randomBase64Url()
        val verifier = randomBase64Url()
        // S256 challenge: the SHA-256 of the verifier's UTF-8 bytes, base64url without padding, so
        // 32 digest bytes give 43 characters.
        val challenge =
            Base64.getUrlEncoder()
                .withoutPadding()
                .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.UTF_8)))
        val url =
            origin.newBuilder()
                .encodedPath("/auth/app-start")
                .encodedQuery(
                    "provider=google&client_id=$NATIVE_CLIENT_ID" +
                        "&redirect_uri=${encode(NATIVE_REDIRECT_URI)}&state=$state" +
                        "&nonce=$nonce&code_challenge=$challenge&code_challenge_method=S256",
                )
                .build()
        return NativeAuthorizationRequest(url, NATIVE_REDIRECT_URI, state, nonce, verifier)
    }

    fun providersUrl(origin: HttpUrl): HttpUrl =
        origin.newBuilder().encodedPath("/api/auth/providers").build()

    fun parseProviders(json: String): Set<String> =
        try {
            // Provider ids are the top-level keys of a JSON object. A malformed body or a
            // non-object root throws and gives an empty set.
            lenientJson.parseToJsonElement(json).jsonObject.keys.toSet()
        } catch (e: Exception) {
            emptySet()
        }

    fun parseNativeGoogleCallback(uri: Uri): NativeAuthorizationCallback? {
        val parameterNames = uri.queryParameterNames
        return parseNativeGoogleCallback(
            scheme = uri.scheme,
            host = uri.host,
            path = uri.path,
            port = uri.port,
            code = uri.getQueryParameter("code"),
            state = uri.getQueryParameter("state"),
            codeCount = uri.getQueryParameters("code").size,
            stateCount = uri.getQueryParameters("state").size,
            parameterNames = parameterNames,
        )
    }

    /**
     * A port of -1 means the URI has no explicit port. The name set must equal exactly {code,
     * state}, so any extra parameter rejects the callback. Code must be exactly 43 base64url
     * characters, and state 43 to 128. The defaults let callers pass only scheme, host, path, code
     * and state.
     */
    internal fun parseNativeGoogleCallback(
        scheme: String?,
        host: String?,
        path: String?,
        port: Int = -1,
        code: String?,
        state: String?,
        codeCount: Int = 1,
        stateCount: Int = 1,
        parameterNames: Set<String> = setOf("code", "state"),
    ): NativeAuthorizationCallback? {
        // Only the scheme ignores case; host and path must match exactly.
        if (scheme?.lowercase() != "https" || host != NATIVE_REDIRECT_HOST || path != NATIVE_REDIRECT_PATH ||
            port != -1 || parameterNames != setOf("code", "state") ||
            codeCount != 1 || stateCount != 1 || code == null ||
            !Regex("^[A-Za-z0-9_-]{43}$").matches(code) ||
            state == null || !Regex("^[A-Za-z0-9_-]{43,128}$").matches(state)
        ) return null
        return NativeAuthorizationCallback(code, state)
    }

    /** Keeps only the digits of the trimmed input, up to [maxLength]. */
    fun normalizedCode(
        raw: String,
        maxLength: Int = 6,
    ): String = raw.trim().filter { it.isDigit() }.take(maxLength)

    /**
     * For example, " 12 34-56 " normalizes to "123456", which is complete, while "12345" is not.
     */
    fun isCodeComplete(raw: String): Boolean = normalizedCode(raw).length == 6

    /** Syntactic check only. */
    fun isValidEmail(email: String): Boolean {
        val clean = email.trim()
        if (clean.contains(" ")) return false
        val at = clean.indexOf('@')
        if (at <= 0) return false
        val domain = clean.substring(at + 1)
        return !domain.contains('@') && domain.contains('.') &&
            !domain.startsWith('.') && !domain.endsWith('.')
    }

    private fun encode(value: String): String =
        buildString {
            for (byte in value.toByteArray(Charsets.UTF_8)) {
                // Each UTF-8 byte is read as a char from 0 to 255, so only ASCII unreserved bytes
                // stay literal. "é" (C3 A9) becomes "%C3%A9" and a space becomes "%20".
                val char = byte.toInt().and(0xff).toChar()
                if (char in UNRESERVED) {
                    append(char)
                } else {
                    append('%')
                    append(byte.toInt().and(0xff).toString(16).uppercase().padStart(2, '0'))
                }
            }
        }

    private const val UNRESERVED =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~"

    private fun randomBase64Url(): String {
        val bytes = ByteArray(32)
        // 32 random bytes encode to 43 unpadded base64url characters.
        SecureRandom().nextBytes(bytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    private val lenientJson = Json { ignoreUnknownKeys = true }
}
