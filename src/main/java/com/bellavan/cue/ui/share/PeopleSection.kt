/*
 * Renders the people part of deck sharing from a DeckShareModel, using its two grant flags to
 * choose between a spinner, a failure row with retry, or neither. The caller's CoroutineScope is
 * passed down so the retry and the person and add rows can launch suspend work from click
 * handlers.
 */
package com.bellavan.cue.ui.share

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavan.cue.R
import com.bellavan.cue.ui.clickableNoRipple
import com.bellavan.cue.ui.theme.CueColors
import com.bellavan.cue.ui.theme.Spacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// People section of the deck share screen: loading and failure states with a retry,
// then the people on the deck, the add row and the notify toggle.
@Composable
internal fun PeopleSection(
    model: DeckShareModel,
    scope: CoroutineScope,
) {
    // listOfNotNull drops an absent notice or caption, and the caveat when showCoeditorCaveat is
    // false, so with none of them the items list is empty.
    ShareSection(
        title = stringResource(R.string.share_people),
        subtitle = null,
        items = listOfNotNull(
            model.peopleNotice?.resolve(),
            model.accessCaption?.resolve(),
            if (model.showCoeditorCaveat) stringResource(R.string.share_coeditor_caveat) else null,
        ),
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(Spacing.md),
        ) {
            // The spinner shows only while neither flag is set; once grantsFailed is true it hides
            // even though grantsLoaded is still false, so spinner and failure row never show
            // together.
            if (!model.grantsLoaded && !model.grantsFailed) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Spacing.md),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = CueColors.prompt,
                    )
                    Text(
                        text = stringResource(R.string.share_loading_people),
                        color = CueColors.dim,
                        fontSize = 14.sp,
                    )
                }
            }

            if (model.grantsFailed) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = stringResource(R.string.share_people_load_failed),
                        color = CueColors.dim,
                        fontSize = 14.sp,
                        modifier = Modifier.weight(1f),
                    )
                    Text(
                        text = stringResource(R.string.common_retry),
                        color = CueColors.prompt,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        modifier =
                            Modifier.clickableNoRipple {
                                // The click launches the suspend loadGrants in the given scope
                                // rather than calling it during composition.
                                scope.launch { loadGrants(model) }
                            },
                    )
                }
            }

            // The person list, add row and toggle are not gated on the load flags, so they render
            // while loading or after a failure with whatever activePeople holds, possibly nothing.
            model.activePeople.forEach { grant ->
                PersonRow(model, grant, scope)
            }

            AddPersonRow(model, scope)

            NotifyToggleRow(model)
        }
    }
}
