package com.bellavan.cue.ui.author

import com.bellavan.cue.core.CueApi
import com.bellavan.cue.core.CueApiException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Authoring endpoints built on the shared [CueApi] plumbing.
 *
 * Every call uses the patient timeouts. Responses are decoded off the main
 * thread, and a body that cannot be decoded becomes a [CueApiException].
 */
class AuthorApi(private val api: CueApi) {
    /**
     * Exposes the shared configuration so callers encode and decode with the same settings as
     * these calls.
     */
    val json: Json get() = api.json

    /** GET /api/templates -> the template catalogue the picker shows. */
    suspend fun templates(): List<Template> {
        val text = api.getText("/api/templates", CueApi.Timeouts.Patient)
        // Only the decoding moves to the IO dispatcher. The fetch above runs in the caller's
        // context.
        return withContext(Dispatchers.IO) {
            try {
                api.json.decodeFromString(TemplatesResponse.serializer(), text)
            } catch (e: Exception) {
                // Status 200 marks that the request succeeded and only the body could not be read.
                // The decoder's own message is appended so the cause is not lost.
                throw CueApiException(200, null, detail = "Could not read the server response. " + e.message)
            }
        }.templates
    }

    /** GET /api/templates/{slug}/source -> the files of one template. */
    suspend fun templateSource(slug: String): Map<String, String> {
        val text = api.getText("/api/templates/$slug/source", CueApi.Timeouts.Patient)
        return withContext(Dispatchers.IO) {
            try {
                api.json.decodeFromString(TemplateSourceResponse.serializer(), text)
            } catch (e: Exception) {
                throw CueApiException(200, null, detail = "Could not read the server response. " + e.message)
            }
        }.files
    }

    /** POST /api/decks/submit -> a job handle, not the finished result. */
    suspend fun submitTemplate(
        title: String,
        files: Map<String, String>,
        message: String?,
    ): AuthorJobHandle {
        val request = SubmitRequest(title, files, message.orEmpty())
        // Encoding runs on the caller's dispatcher before the request is sent, unlike decoding.
        val body = api.json.encodeToString(SubmitRequest.serializer(), request)
        val text = api.postText("/api/decks/submit", body, CueApi.Timeouts.Patient)
        return withContext(Dispatchers.IO) {
            try {
                // The handle only confirms the job was accepted. Use job() to follow its progress.
                api.json.decodeFromString(AuthorJobHandle.serializer(), text)
            } catch (e: Exception) {
                throw CueApiException(200, null, detail = "Could not read the server response. " + e.message)
            }
        }
    }

    /** GET /api/jobs/{id} -> the current record of a submitted job. */
    suspend fun job(id: String): JobRecord {
        val text = api.getText("/api/jobs/$id", CueApi.Timeouts.Patient)
        return withContext(Dispatchers.IO) {
            try {
                api.json.decodeFromString(JobRecord.serializer(), text)
            } catch (e: Exception) {
                throw CueApiException(200, null, detail = "Could not read the server response. " + e.message)
            }
        }
    }
}
