package com.bellavan.cue.ui.author

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.bellavan.cue.R
import com.bellavan.cue.core.CueApiException
import com.bellavan.cue.core.UiText
import com.bellavan.cue.core.UserFacingError

/**
 * The New Deck screen's state machine: load the template library, start a run from a template
 * (`templateSource` + `submitTemplate`), then track the job through to the created deck via
 * [stream].
 *
 * On [Phase.Done] this model only reports the id.
 */
class NewDeckModel(
    private val api: AuthorApi,
    val stream: AuthorJobStream,
) {
    sealed interface TemplatesState {
        data object Loading : TemplatesState
        data class Loaded(val templates: List<Template>) : TemplatesState
        data class Failed(val message: UiText) : TemplatesState
    }

    sealed interface Phase {
        data object Compose : Phase
        data class Working(val title: String) : Phase
        data class Done(val deckId: String) : Phase
        data class Failed(val message: UiText) : Phase
    }

    var phase: Phase by mutableStateOf(Phase.Compose)
        private set
    /** Set when starting from a template is refused with a 403. */
    var notEnabled: Boolean by mutableStateOf(false)
        private set
    var composeError: UiText? by mutableStateOf(null)
        private set
    var templatesState: TemplatesState by mutableStateOf(TemplatesState.Loading)
        private set

    private var pendingDeckId: String? = null

    suspend fun loadTemplates() {
        templatesState = try {
            TemplatesState.Loaded(api.templates())
        } catch (e: Exception) {
            TemplatesState.Failed(message(e))
        }
    }

    /** Instantiate a template and submit it; on accept, watch the job to the created deck. */
    suspend fun startFromTemplate(template: Template) {
        // Clear the previous attempt's errors so stale messages don't linger.
        composeError = null
        notEnabled = false
        try {
            val payload = api.templateSource(template.slug)
            val description = "Start from the ${template.title} template — instantiated from the library."
            val accepted = api.submitTemplate(template.title, payload, description)
            pendingDeckId = accepted.deckId
            // Phase moves to Working only after the submission is accepted; a failure leaves the
            // phase unchanged.
            phase = Phase.Working(template.title)
            // The finish handler is registered before start so it is already in place when the job
            // is tracked; success reports the submission's deck id, falling back to the record's
            // id.
            stream.onFinished = { record ->
                phase = if (record.isSucceeded()) {
                    // Prefer the deck id captured at submission; fall back to the record's id.
                    Phase.Done(pendingDeckId ?: record.id)
                } else {
                    // The stream's own failure message wins over the record's error text.
                    val reason = (stream.phase as? AuthorJobStream.Phase.Failed)?.message
                        ?: record.errorText
                    Phase.Failed(reason)
                }
            }
            stream.start(accepted.jobId)
        } catch (e: CueApiException) {
            // A 403 means starting from templates is not enabled, so it sets the flag instead of a
            // compose error. Any other API status shows as a message.
            if (e.status == 403) notEnabled = true else composeError = message(e)
        } catch (e: Exception) {
            composeError = message(e)
        }
    }

    fun backToCompose() {
        stream.stop()
        phase = Phase.Compose
        composeError = null
        notEnabled = false
    }

    fun teardown() = stream.stop()

    /**
     * Uses the generic string when the error has no user-facing text.
     */
    private fun message(error: Throwable): UiText =
        UserFacingError.message(error, UiText.Res(R.string.author_something_went_wrong))
}
