@file:JvmName("UiTextKt")

package com.bellavan.cue.core

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import java.util.Locale

/** Reason: the UI locale — the first locale of the resources' configuration. */
val Context.uiLocale: Locale get() = resources.configuration.locales[0]

/**
 * Reason: a COMPOSE-OBSERVING read of the UI locale — the first locale of
 * [LocalConfiguration], so a configuration change recomposes the consumer.
 */
@Composable
fun uiLocale(): Locale = LocalConfiguration.current.locales[0]
