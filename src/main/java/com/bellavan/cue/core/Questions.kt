package com.bellavan.cue.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Ask a question on a talk. A 502 whose body still parses as an
  * [AskedQuestion] with an id is returned instead of thrown; any other
  * non-OK status throws. */
suspend fun CueApi.askQuestion(presentationId: String, body: AskQuestionRequest): AskedQuestion {
    val url = resolve("/api/presentations/$presentationId/questions")
    val resp = send(url, "POST", "application/json",
        json.encodeToString(AskQuestionRequest.serializer(), body), timeouts = CueApi.Timeouts.Command)
    // Parse before checking the status: a 502 may still carry a valid question, and a parse
    // failure here must not hide the status from throwIfNotOk.
    val asked = runCatching { json.decodeFromString(AskedQuestion.serializer(), resp.body) }.getOrNull()
    // On 502, only a parsed body with a non-empty id counts as success; any other 502 body falls
    // through and throws.
    if (resp.code == 502 && asked != null && asked.id.isNotEmpty()) return asked
    throwIfNotOk(resp)
    // Reached only on an OK status, so an unreadable body is reported with code 200.
    return asked ?: throw CueApiException(200, null, detail = "Could not read the server response.")
}

/** Live audience questions. A body that can't be parsed becomes a [CueApiException]. */
suspend fun CueApi.questions(presentationId: String): List<TalkQuestion> {
    val body = getText("/api/presentations/$presentationId/questions", CueApi.Timeouts.Command)
    return withContext(Dispatchers.IO) {
        try {
            json.decodeFromString(QuestionsResponse.serializer(), body)
        } catch (e: Exception) {
            // Any decode failure is rewrapped so callers handle a single exception type, keeping
            // the parser message.
            throw CueApiException(200, null, detail = "Could not read the server response. ${e.message}")
        }
    }.questions
}

/** Statuses of the questions listed in [body]. A body that can't be parsed
  * becomes a [CueApiException]. */
suspend fun CueApi.questionStatuses(presentationId: String, body: QuestionStatusLookupRequest): Map<String, String> {
    val path = "/api/presentations/$presentationId/questions/status"
    val raw = postText(path, json.encodeToString(QuestionStatusLookupRequest.serializer(), body), CueApi.Timeouts.Command)
    return withContext(Dispatchers.IO) {
        try {
            json.decodeFromString(QuestionStatusLookupResponse.serializer(), raw)
        } catch (e: Exception) {
            throw CueApiException(200, null, detail = "Could not read the server response. ${e.message}")
        }
    }.statuses
}

/** Set a question's status. A 502 whose body still parses as a
  * [TalkQuestion] with an id is returned instead of thrown; any other
  * non-OK status throws. */
suspend fun CueApi.setQuestionStatus(presentationId: String, questionId: String, status: String): TalkQuestion {
    // addPathSegment percent-encodes questionId, so a slash in it stays inside one segment.
    val url = resolve("/api/presentations/$presentationId/questions").newBuilder()
        .addPathSegment(questionId).build()
    val resp = send(url, "PATCH", "application/json",
        json.encodeToString(QuestionStatusRequest.serializer(), QuestionStatusRequest(status)),
        timeouts = CueApi.Timeouts.Command)
    // Same 502 handling as askQuestion: a parsed question with an id is returned.
    val question = runCatching { json.decodeFromString(TalkQuestion.serializer(), resp.body) }.getOrNull()
    if (resp.code == 502 && question != null && question.id.isNotEmpty()) return question
    throwIfNotOk(resp)
    return question ?: throw CueApiException(200, null, detail = "Could not read the server response.")
}
