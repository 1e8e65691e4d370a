package com.bellavan.cue.core.update

import com.bellavan.cue.core.UiText
import java.io.File

/**
 * A when over this interface must cover all five states; Ready is the only one carrying the
 * downloaded file.
 */
sealed interface UpdateDownloadState {
    /** No download in progress. */
    data object Idle : UpdateDownloadState

    /** Streaming the APK; [fraction] may be null. */
    data class Downloading(val fraction: Float?) : UpdateDownloadState

    /** Download finished; [file] holds the APK described by [info]. */
    data class Ready(val info: AndroidUpdateInfo, val file: File) : UpdateDownloadState

    /** The downloaded file is being verified. */
    data object Verifying : UpdateDownloadState

    /** Download or verification failed; [message] describes the reason. */
    data class Failed(val message: UiText) : UpdateDownloadState
}
