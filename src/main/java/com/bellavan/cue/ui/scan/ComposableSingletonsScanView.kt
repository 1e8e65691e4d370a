/*
 * Each composable here takes no parameters and gets its colours and text from CueColors and string
 * resources, so it draws the same thing wherever it is called. The header and the label are scope
 * extensions, so they can only be called inside a lazy-list item or a row.
 */
package com.bellavan.cue.ui.scan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.bellavan.cue.R
import com.bellavan.cue.core.uiLocale
import com.bellavan.cue.ui.theme.CueColors
import com.bellavan.cue.ui.theme.Spacing

/**
 * Constant pieces of the scan screen: a progress spinner, the upper-cased
 * [R.string.picker_shared_with_you] header, and the [R.string.scan_again] button label.
 */
@Composable
internal fun ProgressSpinner() = CircularProgressIndicator(color = CueColors.prompt)

/**
 * Upper-casing goes through uiLocale(), so case rules follow the locale it returns.
 */
@Composable
internal fun LazyItemScope.SharedWithYouHeader() = Text(
    stringResource(R.string.picker_shared_with_you).uppercase(uiLocale()),
    color = CueColors.faint,
    fontSize = 11.sp,
    fontWeight = FontWeight.SemiBold,
    modifier = Modifier.padding(top = Spacing.md),
)

@Composable
internal fun RowScope.ScanAgainLabel() = Text(stringResource(R.string.scan_again), color = CueColors.prompt)
