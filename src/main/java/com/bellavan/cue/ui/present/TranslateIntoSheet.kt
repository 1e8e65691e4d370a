/*
 * Renders the caption-language picker as a modal bottom sheet, built from the shared caption
 * catalogue and the model's current caption toggles. The catalogue rows, the model's talkCaptions
 * and its spokenLang pass through TranslateInto helpers. Those helpers produce the checked codes,
 * the row order, the summary line and the empty flag. Taps on a row or on the clear action are
 * sent back to the model, but only while captionLangsSaving is false. The screen then recomposes
 * from the model's updated state.
 */
package com.bellavan.cue.ui.present

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bellavan.cue.R
import com.bellavan.cue.core.CaptionCatalogue
import com.bellavan.cue.core.LanguageNames
import com.bellavan.cue.ui.CheckIcon
import com.bellavan.cue.ui.clickableNoRipple
import com.bellavan.cue.ui.theme.CueColors
import com.bellavan.cue.ui.theme.Spacing

/**
 * Bottom sheet for picking the languages captions are translated into. Each row toggles a
 * language on the [PresentModel]; a "clear" action resets the choice once something is picked.
 */
@Composable
internal fun TranslateIntoSheet(model: PresentModel, onDismiss: () -> Unit) {
    // With skipPartiallyExpanded set to false, the sheet may rest half-open before the user drags
    // it to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false)
    // collectAsState here has no initial value, which requires CaptionCatalogue.rows to be a
    // StateFlow; each new catalogue emission recomposes the sheet and rebuilds the ordered list.
    val rows by CaptionCatalogue.rows.collectAsState()
    // Read once so the derivations below work from the same values.
    val toggles = model.talkCaptions
    val spoken = model.spokenLang
    // Each row tests its code against chosen with `in` to decide its check mark, weight and
    // colour.
    val chosen = TranslateInto.selection(toggles, spoken)
    // This flag decides whether the header shows the hint or the clear action, and exactly one of
    // the two appears.
    val nothingChosen = TranslateInto.nothingChosen(toggles)
    // Language codes listed in the picker.
    val ordered = TranslateInto.pickerRows(rows, toggles, spoken)

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = CueColors.house) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = Spacing.lg),
            verticalArrangement = Arrangement.spacedBy(Spacing.sm),
        ) {
            Text(
                stringResource(R.string.caption_languages_title),
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                color = CueColors.ivory,
            )
            // summary returns a value that resolve() turns into text during composition, so it
            // follows the same toggles and spoken values as the rows.
            Text(
                TranslateInto.summary(toggles, spoken).resolve(),
                fontSize = 13.sp,
                color = CueColors.dim,
            )
            if (nothingChosen) {
                // Hint pointing at the spoken language while nothing is checked yet.
                Text(
                    stringResource(R.string.present_choose_translation_languages_hint, LanguageNames.label(spoken)),
                    fontSize = 12.sp,
                    color = CueColors.dim,
                )
            } else {
                // Resets the chosen languages; ignored while a save is in flight.
                Text(
                    stringResource(R.string.translate_into_clear),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = CueColors.prompt,
                    modifier = Modifier.clickableNoRipple { if (!model.captionLangsSaving) model.resetTranslateLangs() }
                        .padding(vertical = Spacing.xs),
                )
            }
            // The error line appears only while the model holds an error, and it disappears on the
            // first recomposition after the error is cleared.
            model.captionLangsError?.let {
                Text(it.resolve(), fontSize = 13.sp, color = CueColors.tally)
            }
        }
        // The list sits under the header inside the sheet content, so only the language rows
        // scroll.
        LazyColumn(modifier = Modifier.fillMaxWidth().padding(bottom = Spacing.lg)) {
            // Keyed by language code.
            items(ordered, key = { it }) { code ->
                val checked = code in chosen
                // Only the row whose code equals the spoken language is labelled as the original.
                val isOriginal = code == spoken
                Row(
                    modifier = Modifier.fillMaxWidth().clickableNoRipple {
                        // Ignored while a save is in flight.
                        if (!model.captionLangsSaving) model.toggleTranslateLang(code)
                    }.padding(horizontal = Spacing.lg, vertical = Spacing.sm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The fixed 24dp slot keeps every name aligned, whether or not a check icon is
                    // drawn.
                    Box(modifier = Modifier.width(24.dp)) {
                        if (checked) CheckIcon(16.dp, CueColors.prompt)
                    }
                    Spacer(Modifier.width(Spacing.sm))
                    // When spoken is "en", the "en" row shows its label wrapped in the
                    // translate_into_original string, and every other row shows its bare label.
                    val name = if (isOriginal) stringResource(R.string.translate_into_original, LanguageNames.label(code)) else LanguageNames.label(code)
                    Text(
                        name,
                        modifier = Modifier.weight(1f),
                        fontSize = 15.sp,
                        fontWeight = if (checked) FontWeight.SemiBold else FontWeight.Normal,
                        color = if (checked) CueColors.ivory else CueColors.dim,
                    )
                    // The name Text has weight(1f) and fills the free width, which pushes the raw
                    // code to the row's right edge.
                    Text(code, fontSize = 12.sp, color = CueColors.faint)
                }
            }
        }
    }
}
