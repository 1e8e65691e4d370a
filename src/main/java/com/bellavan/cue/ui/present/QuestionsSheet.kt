/*
 * Shows the presenter's audience questions in a modal bottom sheet, driven by PresentModel and its
 * questions object. During composition the sheet reads the list, the error flags and the busy ids
 * from model.questions. Row actions go back through model.markQuestion, so the composables keep no
 * question state of their own. The open and close notices are tied to the sheet's time in
 * composition by a LaunchedEffect and a DisposableEffect keyed on Unit, so they do not rerun on
 * state changes. QuestionsSheet lays out the title, hints, empty state and list, and QuestionRow
 * draws one question with its two status actions.
 */
package com.bellavan.cue.ui.present

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bellavan.cue.R
import com.bellavan.cue.core.TalkQuestion
import com.bellavan.cue.ui.theme.CueColors
import com.bellavan.cue.ui.theme.Spacing
import com.bellavan.cue.ui.theme.cardSurface

/**
 * The presenter's questions queue as a bottom sheet. Opening the sheet notifies the questions
 * model and loads the current queue; closing it notifies the model again. Each row can be marked
 * answered or dismissed; question text is shown as plain text.
 */
@Composable
fun QuestionsSheet(model: PresentModel, onDismiss: () -> Unit) {
    // skipPartiallyExpanded = true makes the sheet open straight to full height instead of
    // stopping half expanded.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Both effects below capture this reference, and they are keyed on Unit, so they keep using it
    // even if model.questions later refers to another object.
    val questions = model.questions

    // Tie the questions model to the sheet's presence: notify on open (and load the current
    // queue), and on close.
    LaunchedEffect(Unit) {
        questions.sheetOpened()
        // If the sheet leaves composition while this block is still running, the coroutine is
        // cancelled at its next suspension point, and the DisposableEffect below still reports the
        // close.
        model.loadQuestions()
        questions.sheetOpened()
    }
    DisposableEffect(Unit) {
        // onDispose runs whenever the caller stops composing the sheet, whatever the cause, so the
        // close notice does not depend on which dismiss path was taken.
        onDispose { questions.sheetClosed() }
    }

    // onDismissRequest fires on a swipe down, a back press or a tap on the scrim, and the caller
    // is expected to stop composing the sheet in response.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = CueColors.house,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Spacing.lg),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                text = stringResource(R.string.present_questions_title),
                color = CueColors.ivory,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )

            // A Spacer with only top padding takes that padding as its height, which leaves a
            // small gap under the title.
            Spacer(Modifier.padding(top = Spacing.sm))

            // Error hints above the queue.
            questions.actionError?.let { msg ->
                Text(text = msg.resolve(), color = CueColors.tally, fontSize = 13.sp)
            }
            // The load-failed hint is suppressed while an action error is present, so at most one
            // hint shows: a failed mark while loadFailed is also true shows only the action error.
            if (questions.actionError == null && questions.loadFailed) {
                Text(
                    text = stringResource(R.string.present_questions_load_failed),
                    color = CueColors.dim,
                    fontSize = 13.sp,
                )
            }

            // Empty state.
            if (questions.questions.isEmpty()) {
                // An empty list shows this placeholder even after a failed load, so the
                // load-failed hint and the empty message can appear together.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = Spacing.xl),
                    verticalArrangement = Arrangement.spacedBy(Spacing.sm),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = stringResource(R.string.present_questions_empty_title),
                        color = CueColors.ivory,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        text = stringResource(R.string.present_questions_empty_body),
                        color = CueColors.dim,
                        fontSize = 14.sp,
                    )
                }
            } else {
                // The 520 dp cap makes a long queue scroll inside the sheet, and the Done button
                // stays below the list.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 520.dp),
                    verticalArrangement = Arrangement.spacedBy(Spacing.md),
                    contentPadding = PaddingValues(vertical = Spacing.md),
                ) {
                    // Keying by id lets Compose keep each row's identity when questions are added,
                    // removed or reordered; LazyColumn throws if two items share an id.
                    items(items = questions.questions, key = { it.id }) { question ->
                        QuestionRow(model = model, question = question)
                    }
                }
            }

            // Done calls the same onDismiss as a swipe, so both close paths behave the same for
            // the caller.
            OutlinedButton(
                onClick = onDismiss,
                enabled = true,
                modifier = Modifier.padding(vertical = Spacing.md),
            ) {
                Text(stringResource(R.string.common_done))
            }
        }
    }
}

@Composable
private fun QuestionRow(model: PresentModel, question: TalkQuestion) {
    // While this question's id is in busyIds, both action buttons are disabled and a spinner
    // shows.
    val busy = model.questions.busyIds.contains(question.id)
    // The dim overlay comes after the padding in the chain, so it fills only the padded content
    // area. Status is compared as a raw string, so only the exact value "dismissed" dims the row.
    val rowModifier = Modifier
        .fillMaxWidth()
        .cardSurface()
        .padding(Spacing.md)
        .background(
            if (question.status == "dismissed") CueColors.house.copy(alpha = 0.35f) else Color.Transparent,
        )

    Column(
        modifier = rowModifier,
        verticalArrangement = Arrangement.spacedBy(Spacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        // Header: asker name + slide tag + status badge.
        Row(
            horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null or empty name falls back to the anonymous label; a name of only spaces is
            // kept as it is.
            val name = question.name?.takeIf { it.isNotEmpty() }
                ?: stringResource(R.string.present_questions_anonymous)
            Text(
                text = name,
                color = CueColors.ivory,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
            // The label receives slide + 1, so a slide value of 0 is shown as 1; a null slide
            // shows no tag.
            question.slide?.let { slide ->
                Text(
                    text = stringResource(R.string.present_slide_n, slide + 1),
                    color = CueColors.dim,
                    fontSize = 12.sp,
                )
            }
            // The weighted spacer takes the leftover row width, which pushes the status badge to
            // the end of the row.
            Spacer(Modifier.weight(1f))
            // Only the two exact status strings get a badge; any other value shows nothing.
            when (question.status) {
                "answered" -> Text(
                    text = stringResource(R.string.present_questions_answered_tag),
                    color = CueColors.prompt,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                "dismissed" -> Text(
                    text = stringResource(R.string.present_questions_dismissed_tag),
                    color = CueColors.faint,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                else -> {}
            }
        }

        // Question text, shown as plain text.
        Text(
            text = question.text,
            color = CueColors.ivory,
            fontSize = 14.sp,
        )

        // Actions: mark answered / mark dismissed.
        Row(
            horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each button is disabled while the row is busy or already has that status, so a
            // question can switch between answered and dismissed, but its current status cannot be
            // sent again.
            OutlinedButton(
                onClick = { model.markQuestion(question.id, "answered") },
                enabled = !busy && question.status != "answered",
            ) {
                Text(stringResource(R.string.present_questions_mark_answered))
            }
            OutlinedButton(
                onClick = { model.markQuestion(question.id, "dismissed") },
                enabled = !busy && question.status != "dismissed",
            ) {
                Text(stringResource(R.string.common_dismiss))
            }
            // The spinner is added beside the buttons only while the row is busy, so the action
            // row grows by the spinner's width during that time.
            if (busy) {
                Box(modifier = Modifier.padding(start = Spacing.xs)) {
                    CircularProgressIndicator(
                        color = CueColors.prompt,
                        strokeWidth = 2.dp,
                    )
                }
            }
        }
    }
}
