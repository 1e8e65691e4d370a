/*
 * Extension that lets callers in this package run the model's suspending start.
 */
package com.bellavan.cue.ui.present

internal suspend fun PresentModel.startPresentModel() = start()
