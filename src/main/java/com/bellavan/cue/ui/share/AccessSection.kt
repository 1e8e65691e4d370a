/*
 * Renders the share screen's publish status and viewing-access sections. PublishSection chooses
 * between a published view with an unpublish link and a publish row, based on model.isPublished. A
 * publish tap launches publishDeck right away in the caller's scope. An unpublish tap only sets
 * local state, which opens a destructive confirmation whose confirm launches unpublishDeck. While
 * model.publishing is true, both actions ignore taps and a spinner shows; AccessSection wraps
 * accessSectionContent in a ShareSection with the viewing title and footer.
 */
package com.bellavan.cue.ui.share

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavan.cue.R
import com.bellavan.cue.ui.CheckIcon
import com.bellavan.cue.ui.clickableNoRipple
import com.bellavan.cue.ui.theme.CueColors
import com.bellavan.cue.ui.theme.Spacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/// The deck's audience. Publishing is one tap; unpublishing asks for
/// confirmation first.
@Composable
private fun PublishSection(
    model: DeckShareModel,
    scope: CoroutineScope,
) {
    // The only state this composable owns; remember keeps it across recompositions but not after
    // leaving the composition, and while it is true the confirmation dialog at the end is shown.
    var hasPublished by remember { mutableStateOf(false) }

    ShareSection(
        title = stringResource(R.string.share_status),
        footer = stringResource(R.string.share_publish_footer),
        items = null,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(Spacing.md),
            horizontalAlignment = Alignment.Start,
        ) {
            // The published branch offers unpublishing and the other offers publishing; both read
            // model.publishing to show a spinner and to ignore taps while it is true.
            if (model.isPublished) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                ) {
                    CheckIcon(tint = CueColors.okGreen, size = 18.dp)
                    Text(
                        text = stringResource(R.string.share_published),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = CueColors.okGreen,
                    )
                    // The weighted spacer takes the leftover width, so the spinner sits at the
                    // row's end.
                    Spacer(modifier = Modifier.weight(1f))
                    if (model.publishing) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = CueColors.prompt,
                        )
                    }
                }
                // The link is drawn in CueColors.faint while model.publishing is true, so its look
                // matches the taps being ignored; otherwise it uses CueColors.tally.
                Text(
                    text = stringResource(R.string.share_unpublish),
                    modifier = Modifier.clickableNoRipple(onClick = remember(model) {
                        {
                            // A tap does nothing during publishing; otherwise it only raises the
                            // flag that opens the confirmation, and unpublishing waits for
                            // onConfirm.
                            if (!model.publishing) {
                                hasPublished = true
                            }
                        }
                    }),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = if (model.publishing) CueColors.faint else CueColors.tally,
                )
            } else {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickableNoRipple(onClick = remember(model, scope) {
                            {
                                // Publishing needs no confirmation, so a tap launches publishDeck
                                // directly; using the passed scope ties the coroutine to that
                                // scope rather than to this composable.
                                if (!model.publishing) {
                                    scope.launch { publishDeck(model) }
                                }
                            }
                        }),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = stringResource(R.string.share_publish),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = CueColors.prompt,
                    )
                    // As in the published row, the spacer pushes the spinner to the trailing edge
                    // of the full-width row.
                    Spacer(modifier = Modifier.weight(1f))
                    if (model.publishing) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = CueColors.prompt,
                        )
                    }
                }
            }
        }
    }

    // Dismiss and confirm both clear the flag, so the dialog closes either way; only confirm then
    // launches unpublishDeck in scope.
    if (hasPublished) {
        CueConfirm(
            title = stringResource(R.string.share_unpublish),
            message = stringResource(R.string.share_unpublish_confirm_body),
            confirmLabel = stringResource(R.string.share_unpublish),
            destructive = true,
            onDismiss = { hasPublished = false },
            onConfirm = {
                hasPublished = false
                scope.launch { unpublishDeck(model) }
            },
        )
    }
}

/// Who can view the deck.
@Composable
internal fun AccessSection(
    model: DeckShareModel,
    scope: CoroutineScope,
) {
    ShareSection(
        title = stringResource(R.string.share_who_can_view),
        footer = stringResource(R.string.share_who_can_view_footer),
    ) {
        // The body comes from accessSectionContent, which gets the same model and scope, so its
        // actions run in the caller's scope too.
        accessSectionContent(model = model, scope = scope)
    }
}
