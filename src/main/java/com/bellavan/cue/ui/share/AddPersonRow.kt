/*
 * Renders the add-person row, which reads and writes the add-person fields on DeckShareModel. The
 * text field edits addEmail, and the rung selector edits addRung. Both add paths check
 * canAddPerson, then launch the add in the caller's CoroutineScope. While peopleBusy is true, the
 * field and selector are disabled; while addingPerson is true, a spinner takes the add control's
 * place.
 */
package com.bellavan.cue.ui.share

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavan.cue.R
import com.bellavan.cue.ui.LatinInput
import com.bellavan.cue.ui.clickableNoRipple
import com.bellavan.cue.ui.theme.CueColors
import com.bellavan.cue.ui.theme.Spacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Row for typing an email and adding a person, with the rung selector and the add control.
@Composable
internal fun AddPersonRow(model: DeckShareModel, scope: CoroutineScope) {
    // spacedBy puts a Spacing.sm gap between the field, the selector and the add control.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
        // weight(1f) gives the field whatever width is left after the selector and the add control
        // take their own size.
        Box(Modifier.weight(1f)) {
            LatinInput {
                // The placeholder shows only while addEmail is empty, so the first typed character
                // hides it.
                if (model.addEmail.isEmpty()) Text(stringResource(R.string.share_add_email_placeholder), color = CueColors.faint, fontSize = 15.sp)
                // Editing is locked while peopleBusy. The keyboard's Done applies the same
                // canAddPerson check as the add control, but calls addPersonFromFirstRow instead of
                // addPersonFromThirdRow.
                BasicTextField(
                    value = model.addEmail,
                    onValueChange = { model.addEmail = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !model.peopleBusy,
                    textStyle = TextStyle(color = CueColors.ivory, fontSize = 15.sp),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { if (model.canAddPerson) scope.launch { addPersonFromFirstRow(model) } }),
                    singleLine = true,
                    cursorBrush = SolidColor(CueColors.prompt),
                )
            }
        }
        // The selector gets the current addRung and !peopleBusy as its enabled flag, and its
        // callback writes the chosen value back to model.addRung.
        RungSelector(model.addRung, !model.peopleBusy) { model.addRung = it }
        // While addingPerson is true, the tap target is gone, but the keyboard's Done still checks
        // only canAddPerson.
        if (model.addingPerson) {
            CircularProgressIndicator(Modifier.size(18.dp), color = CueColors.prompt)
        } else {
            // [+] in a circle, enabled only when a person can be added.
            Box(Modifier.clickableNoRipple { if (model.canAddPerson) scope.launch { addPersonFromThirdRow(model) } }) {
                // PlusInCircle gets canAddPerson, and the click handler checks it again, so a tap
                // while it is false launches nothing.
                PlusInCircle(model.canAddPerson)
            }
        }
    }
}
