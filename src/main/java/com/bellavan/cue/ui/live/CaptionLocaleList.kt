package com.bellavan.cue.ui.live

import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.text.intl.LocaleList

/**
 * Maps the caption-language tag to the [LocaleList] the caption text is laid out
 * against. Null means the device default (no override).
 */
fun captionLocaleList(tag: String?): LocaleList? =
    tag?.let { LocaleList(Locale(it)) }
