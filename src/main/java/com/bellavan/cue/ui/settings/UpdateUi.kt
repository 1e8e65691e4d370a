/*
 * Closed set of update-screen states; an exhaustive when over UpdateUi must cover all ten, and
 * only four carry data.
 */
package com.bellavan.cue.ui.settings

import com.bellavan.cue.core.UiText
import com.bellavan.cue.core.update.AndroidUpdateInfo
import java.io.File

/** States of the in-app update UI. */
sealed interface UpdateUi {
    data object Idle : UpdateUi
    data object Checking : UpdateUi
    data object UpToDate : UpdateUi
    data class Available(val info: AndroidUpdateInfo) : UpdateUi
    /**
     * Progress is nullable, so every renderer must handle a missing fraction.
     */
    data class Downloading(val progress: Float?) : UpdateUi
    data object Verifying : UpdateUi
    data class Ready(val info: AndroidUpdateInfo, val file: File) : UpdateUi
    data object AwaitingSystem : UpdateUi
    data object NeedsPermission : UpdateUi
    data class Error(val message: UiText) : UpdateUi
}
