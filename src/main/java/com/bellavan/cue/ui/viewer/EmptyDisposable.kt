package com.bellavan.cue.ui.viewer

import androidx.compose.runtime.DisposableEffectResult

/** A dispose that does nothing. */
internal class EmptyDisposable : DisposableEffectResult { override fun dispose() {} }
