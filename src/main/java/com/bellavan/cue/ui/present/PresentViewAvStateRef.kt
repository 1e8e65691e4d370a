/*
 * Exposes the model's onAvState as a plain function reference that AV state callbacks can hold.
 */
package com.bellavan.cue.ui.present

internal fun PresentModel.avStateHandler(): (AvLogic.CueAvState) -> Unit = this::onAvState
