/*
 * Models a server-reported authoring job whose status checks compare case-insensitively, and whose
 * errorText falls back to a generic failure string when the result carries no non-empty error.
 */
package com.bellavan.cue.ui.author

import com.bellavan.cue.R
import com.bellavan.cue.core.UiText

import kotlinx.serialization.Serializable

/** A deck-authoring job as reported by the server: its id, status and optional result. */
@Serializable
data class JobRecord(
    val id: String = "",
    val status: String = "",
    val result: JobResult? = null,
) {
    /**
     * Lowercasing first makes "SUCCEEDED" match too.
     */
    fun isSucceeded(): Boolean = status.lowercase() == "succeeded"
    fun isFailed(): Boolean = status.lowercase() == "failed"
    /**
     * Any other status, including the empty default, counts as non-terminal.
     */
    fun isTerminal(): Boolean = isSucceeded() || isFailed()

    /** The result's error message if it has one, otherwise a generic failure text. */
    val errorText: UiText
        get() = result?.error?.takeIf { it.isNotEmpty() }?.let(UiText::Raw)
            ?: UiText.Res(R.string.author_job_failed)
}
