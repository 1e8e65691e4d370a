package com.bellavan.cue.ui.present

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.bellavan.cue.core.TalkQuestion
import com.bellavan.cue.core.UiText

/**
 * Observable state behind the presenter's question inbox.
 *
 * This is a pure reducer with no I/O: it is fed loaded pages and single arriving questions, and
 * answers how many are `queued` and not yet looked at (the badge), and which rows are mid-action.
 *
 * Unread-ness is a question being `queued` whose id is not in [seen]; opening the sheet marks the
 * current ones seen so the badge clears when the inbox has been looked at.
 */
class QuestionsModel {
    /** The current rows, newest arrivals first. */
    var questions by mutableStateOf<List<TalkQuestion>>(emptyList())
        private set

    /** Ids already looked at (the inbox was open when they arrived, or the sheet was opened). */
    var seen by mutableStateOf<Set<String>>(emptySet())
        private set

    var isOpen by mutableStateOf(false)
        private set

    /** The last load failed. */
    var loadFailed by mutableStateOf(false)
        private set

    /** The last action failure, shown in the sheet header. */
    var actionError by mutableStateOf<UiText?>(null)
        private set

    /** Ids of rows with an action in flight. */
    var busyIds by mutableStateOf<Set<String>>(emptySet())
        private set

    /** Queued questions nobody has looked at (the badge count). */
    val unread: Int
        get() =
            if (questions.isEmpty()) {
                0
            } else {
                // A row whose status is not "queued" never counts toward the badge, even when
                // unseen.
                questions.count { it.status == "queued" && it.id !in seen }
            }

    /** One question arrived in real time; ignored when its id is empty or already listed. */
    fun receive(question: TalkQuestion) {
        // Dropping a known id keeps a real-time copy of an already listed row from appearing twice
        // or raising the badge.
        if (question.id.isEmpty() || questions.any { it.id == question.id }) return
        questions = listOf(question) + questions
        // A question that arrives while the sheet is open counts as looked at, so it never raises
        // the badge.
        if (isOpen) seen = seen + question.id
    }

    /** A loaded page landed: rows with the same ids are replaced by the loaded ones, which are
     *  appended after the remaining rows. */
    fun merge(loaded: List<TalkQuestion>) {
        loadFailed = false
        val loadedIds = loaded.map { it.id }.toSet()
        // Loaded rows replace earlier copies and go after the rest in page order, e.g. [c, b, a]
        // merged with [b, d] gives [c, a, b, d].
        questions = questions.filterNot { it.id in loadedIds } + loaded
        // With the sheet open, every current row is marked seen, not only the loaded ones.
        if (isOpen) seen = seen + questions.map { it.id }
    }

    fun loadDidFail() {
        loadFailed = true
    }

    /** A status change landed for [id]; generic over status. */
    fun applyStatus(
        id: String,
        status: String,
    ) {
        // An unknown id is a no-op, so a status for a row not yet listed is dropped rather than
        // kept for later.
        if (questions.none { it.id == id }) return
        questions =
            questions.map { q ->
                if (q.id == id) q.copy(status = status) else q
            }
    }

    /** The sheet is on screen: every current row counts as seen (the badge clears). */
    fun sheetOpened() {
        isOpen = true
        actionError = null
        seen = seen + questions.map { it.id }
    }

    fun sheetClosed() {
        isOpen = false
    }

    fun setBusy(
        id: String,
        busy: Boolean,
    ) {
        // Set semantics make a repeated busy mark or clearing a non-busy id change nothing.
        busyIds = if (busy) busyIds + id else busyIds - id
    }

    fun actionDidFail(message: UiText) {
        actionError = message
    }

    fun clearActionError() {
        actionError = null
    }
}
