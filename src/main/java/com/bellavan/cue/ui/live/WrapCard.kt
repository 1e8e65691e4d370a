/*
 * Shows a full-screen overlay that dims and blocks the content beneath, with a title, body text
 * and a close button that calls onClose. When the model has a viewer that canSave, it also shows a
 * wordmark and a save button. The button launches saveCollection on a composition-scoped coroutine
 * and passes it the shared saving state, so the save can update that state from outside this
 * function.
 */
package com.bellavan.cue.ui.live

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavan.cue.R
import com.bellavan.cue.ui.LocalAppGraph
import com.bellavan.cue.ui.clickableNoRipple
import com.bellavan.cue.ui.theme.CueColors
import com.bellavan.cue.ui.theme.Spacing
import kotlinx.coroutines.launch

@Composable
internal fun WrapCard(
    model: LiveAudienceModel,
    onClose: () -> Unit,
) {
    val graph = LocalAppGraph.current
    // Coroutines launched from this scope are cancelled when WrapCard leaves the composition,
    // including a save still in progress.
    val scope = rememberCoroutineScope()
    // The MutableState object is kept, rather than only a delegated var, so that saveCollection
    // can receive it. remember keeps it across recompositions.
    val savingState = remember { mutableStateOf(false) }
    var saving by savingState
    val viewer = model.viewer
    // Either source can mark the collection saved. For example, model.saved false and viewer.saved
    // true gives saved true, which disables the button. A null viewer leaves only model.saved.
    val saved = model.saved || (viewer?.saved == true)

    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(CueColors.house.copy(alpha = 0.94f))
                // Swallows taps so they don't reach the content underneath.
                .clickableNoRipple {},
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.widthIn(max = 420.dp).padding(Spacing.xl),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(Spacing.md),
        ) {
            Text(
                text = stringResource(R.string.live_wrap_title),
                color = CueColors.ivory,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = stringResource(R.string.live_wrap_body),
                color = CueColors.dim,
                fontSize = 14.sp,
            )
            // Without a viewer, or when canSave is false, no save controls appear, whatever saved
            // is.
            if (viewer != null && viewer.canSave) {
                CueWordmark(size = 22f, color = CueColors.ivory)
                OutlinedButton(
                    onClick = {
                        if (!saved && !saving) {
                            // Set before launching so a second tap in the same frame fails the
                            // guard and starts no second save; saveCollection clears the flag
                            // when it is done.
                            saving = true
                            scope.launch { saveCollection(graph, model, savingState) }
                        }
                    },
                    enabled = !saved && !saving,
                ) {
                    // The label depends only on saved, so during a save the disabled button still
                    // shows the save wording.
                    Text(
                        text = if (saved) stringResource(R.string.viewer_saved) else stringResource(R.string.viewer_save_to_my_cue),
                        color = if (saved) CueColors.prompt else CueColors.ivory,
                    )
                }
            }
            // Stays enabled even while a save is running.
            OutlinedButton(onClick = onClose) {
                Text(stringResource(R.string.common_close))
            }
        }
    }
}
