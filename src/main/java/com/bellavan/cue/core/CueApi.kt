package com.bellavan.cue.core

import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The app's network seam: small, typed calls on the `/api/` surface.
 *
 * `@Serializable` wire models decode with [json] (ignoreUnknownKeys, no explicit
 * nulls, coerced input values). Non-2xx responses map to a typed
 * [CueApiException] built from the error body's `error`, `code` and `reason`
 * fields.
 */
class CueApi(
    private val config: AppConfig,
    private val client: OkHttpClient,
    // The command and roster tiers default to the main client.
    private val commandsClient: OkHttpClient = client,
    private val rosterClient: OkHttpClient = client,
    // The BCP-47 tag sent as Accept-Language; a blank tag or `und` is not sent.
    internal val acceptLanguage: String = Locale.getDefault().toLanguageTag(),
) {
    val json: Json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        // With coerceInputValues, a null or unknown enum value for a non-null field that has a
        // default falls back to that default.
        coerceInputValues = true
    }

    suspend inline fun <reified T> get(path: String, timeouts: Timeouts = Timeouts.Patient): T {
        val text = getText(path, timeouts)
        // Decoding also runs on IO, keeping large bodies off the caller's dispatcher.
        return withContext(Dispatchers.IO) { decodeOrThrow<T>(text) }
    }

    /** The raw body of a GET. */
    suspend fun getText(path: String, timeouts: Timeouts = Timeouts.Patient): String {
        val result = send(resolve(path), "GET", timeouts = timeouts)
        throwIfNotOk(result)
        return result.body
    }

    suspend inline fun <reified B, reified T> post(path: String, body: B, timeouts: Timeouts = Timeouts.Patient): T {
        val text = postText(path, json.encodeToString(body), timeouts)
        return withContext(Dispatchers.IO) { decodeOrThrow<T>(text) }
    }

    /** The raw response body of a POST. */
    suspend fun postText(path: String, jsonBody: String, timeouts: Timeouts = Timeouts.Patient): String {
        val result = send(resolve(path), "POST", "application/json", jsonBody, timeouts = timeouts)
        throwIfNotOk(result)
        return result.body
    }

    /** A body-less POST whose response body is ignored. */
    suspend fun post(path: String) {
        // No Accept override is made here, so it still sends application/json.
        throwIfNotOk(send(resolve(path), "POST"))
    }

    suspend inline fun <reified B, reified T> patch(path: String, body: B): T {
        val text = patchText(path, json.encodeToString(body))
        return withContext(Dispatchers.IO) { decodeOrThrow<T>(text) }
    }

    /** The raw response body of a PATCH. */
    suspend fun patchText(path: String, jsonBody: String): String {
        val result = send(resolve(path), "PATCH", "application/json", jsonBody)
        throwIfNotOk(result)
        return result.body
    }

    /** A typed DELETE decode. */
    suspend inline fun <reified T> delete(path: String, timeouts: Timeouts = Timeouts.Patient): T {
        val text = deleteText(path, timeouts)
        return withContext(Dispatchers.IO) { decodeOrThrow<T>(text) }
    }

    /** The raw response body of a DELETE. */
    suspend fun deleteText(path: String, timeouts: Timeouts = Timeouts.Patient): String {
        val result = send(resolve(path), "DELETE", timeouts = timeouts)
        throwIfNotOk(result)
        return result.body
    }

    /** A DELETE that carries a JSON body. */
    suspend fun deleteJsonText(
        path: String,
        jsonBody: String,
        timeouts: Timeouts = Timeouts.Patient,
    ): String {
        val result = send(resolve(path), "DELETE", "application/json", jsonBody, timeouts = timeouts)
        throwIfNotOk(result)
        return result.body
    }

    /** /api/auth/session — an empty or unreadable result decodes to an empty session. */
    suspend fun getSession(): SessionInfo {
        val result = send(resolve("/api/auth/session"), "GET")
        throwIfNotOk(result)
        val body = result.body.trim()
        // A body of literal JSON null counts as no session, the same as an empty body.
        return if (body.isEmpty() || body == "null") {
            SessionInfo(null, null)
        } else {
            try {
                json.decodeFromString(SessionInfo.serializer(), body)
            } catch (e: Exception) {
                SessionInfo(null, null)
            }
        }
    }

    /**
     * A path that cannot be resolved against appOrigin fails with code -1 before any request is
     * sent.
     */
    fun resolve(path: String): HttpUrl =
        config.appOrigin.resolve(path)
            ?: throw CueApiException(-1, null, null, "Invalid URL for $path")

    suspend fun send(
        url: HttpUrl,
        method: String = "GET",
        contentType: String? = null,
        body: String? = null,
        accept: String? = "application/json",
        timeouts: Timeouts = Timeouts.Patient,
    ): HttpResult =
        withContext(Dispatchers.IO) {
            val requestBody = when {
                body != null -> body.toRequestBody(contentType?.toMediaTypeOrNull())
                // OkHttp rejects a POST, PATCH or PUT without a request body, so these methods get
                // an empty body with no content type when the caller passes none.
                method == "POST" || method == "PATCH" || method == "PUT" -> ByteArray(0).toRequestBody(null)
                else -> null
            }
            val request = Request.Builder()
                .url(url)
                .method(method, requestBody)
                .apply { accept?.let { header("Accept", it) } }
                .apply {
                    // A bare `und` tag is not sent.
                    if (acceptLanguage.isNotBlank() && acceptLanguage != "und") {
                        header("Accept-Language", acceptLanguage)
                    }
                }
                .build()
            // execute blocks, which is why send runs on Dispatchers.IO.
            val response = clientFor(timeouts).newCall(request).execute()
            response.use {
                val headers = buildMap {
                    for (i in 0 until it.headers.size) {
                        // Names are lowercased so that HttpResult.header lookups ignore case, and
                        // putIfAbsent keeps only the first value of a repeated header.
                        putIfAbsent(it.headers.name(i).lowercase(), it.headers.value(i))
                    }
                }
                // The whole body is read into memory here, inside use, before the response is
                // closed.
                HttpResult(it.code, it.body.string(), headers)
            }
        }

    /** Pick the tier's client. */
    private fun clientFor(timeouts: Timeouts): OkHttpClient =
        when (timeouts) {
            // This when is exhaustive over Timeouts, so adding a tier needs a branch here.
            Timeouts.Patient -> client
            Timeouts.Command -> commandsClient
            Timeouts.Roster -> rosterClient
        }

    /** One response: status, body, and headers (lowercase names, first value wins). */
    data class HttpResult(val code: Int, val body: String, val headers: Map<String, String> = emptyMap()) {
        fun header(name: String): String? = headers[name.lowercase()]
    }

    fun throwIfNotOk(result: HttpResult) {
        // Only 200..299 counts as success. The error fields come from the body when it is JSON;
        // otherwise they stay null.
        if (result.code !in 200..299) {
            throw CueApiException(
                result.code,
                parseErrorMessage(result.body),
                parseErrorCode(result.body),
                null,
                parseErrorField(result.body, "reason"),
            )
        }
    }

    inline fun <reified T> decodeOrThrow(text: String): T =
        try {
            json.decodeFromString<T>(text)
        } catch (e: Exception) {
            // A 2xx body that fails to decode is reported as CueApiException code 200, so callers
            // catch one exception type for both HTTP errors and unreadable replies.
            throw CueApiException(200, null, null, "Could not read the server response. ${e.message}")
        }

    /** Pull the `error` message out of an error body, if present. */
    fun parseErrorMessage(body: String): String? = parseErrorField(body, "error")

    /** Pull the stable `code` out of an error body, if present. */
    fun parseErrorCode(body: String): String? = parseErrorField(body, "code")

    fun parseErrorField(body: String, key: String): String? {
        if (body.isBlank()) return null
        return try {
            // A body that is not a JSON object, or a key whose value is not a primitive, throws
            // here and yields null rather than masking the HTTP error.
            json.parseToJsonElement(body).jsonObject[key]?.jsonPrimitive?.contentOrNull
        } catch (e: Exception) {
            null
        }
    }

    /** Which client, and so which overall-call budget, a request uses. */
    enum class Timeouts { Patient, Command, Roster }
}
