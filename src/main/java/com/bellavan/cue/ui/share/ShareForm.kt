/*
 * Builds the deck-sharing screen as a scrolling column of sections, each drawn through
 * ShareSection as an uppercase header, optional subtitle, a card body and trailing notes.
 * ShareForm reads its state from DeckShareModel and passes one CoroutineScope down, so publish and
 * unpublish run as coroutines launched from click handlers rather than during composition. The
 * links section appears only while the deck is published, and any error text comes last.
 * PublishSection switches between published and draft layouts and sends unpublishing through a
 * confirmation dialog held in local state.
 */
package com.bellavan.cue.ui.share

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.bellavan.cue.R
import com.bellavan.cue.core.uiLocale
import com.bellavan.cue.ui.theme.CueColors
import com.bellavan.cue.ui.theme.Spacing
import com.bellavan.cue.ui.theme.cardSurface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ShareForm(model: DeckShareModel, scope: CoroutineScope) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Spacing.lg),
        verticalArrangement = Arrangement.spacedBy(Spacing.xl),
    ) {
        PublishSection(model, scope)
        AccessSection(model, scope)
        PeopleSection(model, scope)
        // LinksSection is composed only while isPublished is true, so it disappears on the next
        // recomposition after that flag turns false.
        if (model.isPublished) LinksSection(model, scope)
        // A null errorText draws nothing; otherwise the resolved message is placed below every
        // section in the tally colour.
        model.errorText?.let {
            Text(it.resolve(), color = CueColors.tally, fontSize = 13.sp)
        }
    }
}

/** Small section header over a grouped card; optional footer notes below. */
@Composable
internal fun ShareSection(
    title: String,
    footer: String? = null,
    items: List<String>? = null,
    subtitle: String? = null,
    body: @Composable () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
        // Uppercasing uses uiLocale(), so the case mapping follows that locale instead of the
        // device default.
        Text(
            title.uppercase(uiLocale()), color = CueColors.dim, fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold, letterSpacing = 0.8.sp,
        )
        subtitle?.let { Text(it, color = CueColors.dim, fontSize = 12.sp) }
        // Callers supply only content: this wrapper gives the body a full-width card surface and
        // inner padding.
        Column(Modifier.fillMaxWidth().cardSurface().padding(Spacing.md)) { body() }
        // The single `footer` comes first, then `items` in order. A null `footer` adds nothing,
        // so both may be given.
        for (f in listOfNotNull(footer) + items.orEmpty()) {
            Text(f, color = CueColors.dim, fontSize = 12.sp)
        }
    }
}

@Composable
private fun PublishSection(model: DeckShareModel, scope: CoroutineScope) {
    // Held with remember, not rememberSaveable, so the dialog's open state lasts across
    // recompositions but not across recreation of the composition.
    var confirming by remember { mutableStateOf(false) }
    // Chosen from the same isPublished flag as the branch below, so the footer always matches the
    // layout shown.
    val footer = if (model.isPublished) {
        stringResource(R.string.share_status_published_footer)
    } else {
        stringResource(R.string.share_status_draft_footer)
    }
    ShareSection(
        title = stringResource(R.string.share_status),
        footer = footer,
    ) {
        if (model.isPublished) {
            StatusRow(
                title = stringResource(R.string.share_published),
                subtitle = stringResource(R.string.share_status_published_sub),
                dotColor = CueColors.live,
            )
            Spacer(Modifier.height(Spacing.sm))
            // Both buttons are disabled while `publishing` is true, so neither action can be
            // started again until the flag clears.
            OutlinedButton(
                onClick = { confirming = true },
                enabled = !model.publishing,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(
                    stringResource(R.string.share_unpublish),
                    fontWeight = FontWeight.SemiBold,
                )
            }
        } else {
            StatusRow(
                title = stringResource(R.string.viewer_draft_pill),
                subtitle = stringResource(R.string.share_status_draft_sub),
                dotColor = CueColors.justisedTally,
            )
            Spacer(Modifier.height(Spacing.sm))
            Button(
                onClick = { scope.launch { publishDeck(model) } },
                enabled = !model.publishing,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = CueColors.justisedTally,
                    contentColor = CueColors.canvas,
                ),
            ) {
                Text(
                    stringResource(R.string.share_publish),
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }

    if (confirming) {
        // The first lambda clears confirming before launching unpublishDeck, so the dialog closes
        // at once rather than staying up while the call runs; the second lambda only clears the
        // flag.
        ConfirmDialog(
            stringResource(R.string.share_unpublish_confirm),
            stringResource(R.string.share_unpublish_confirm_body),
            stringResource(R.string.share_unpublish),
            { confirming = false; scope.launch { unpublishDeck(model) } },
            { confirming = false },
        )
    }
}
