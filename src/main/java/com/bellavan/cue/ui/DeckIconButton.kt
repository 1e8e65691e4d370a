package com.bellavan.cue.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** A 44dp tap target around an icon glyph, spoken as a button named [contentDescription]. */
@Composable
fun DeckIconButton(
    onClick: () -> Unit,
    contentDescription: String,
    icon: @Composable () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier
            .size(44.dp)
            .clickableNoRipple(onClick)
            .iconButtonLabel(contentDescription),
        contentAlignment = Alignment.Center,
    ) {
        icon()
    }
}
