package com.bellavan.cue.ui.update

import android.content.Intent
import android.net.Uri
import android.provider.Settings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

import com.bellavan.cue.R
import com.bellavan.cue.core.UiText
import com.bellavan.cue.core.update.AndroidUpdateInfo
import com.bellavan.cue.core.update.UpdateEvents
import com.bellavan.cue.core.update.UpdateException
import com.bellavan.cue.core.update.UpdateInstallEvent
import com.bellavan.cue.core.update.UpdateManager

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The in-app install flow for a downloaded update. It owns the install state and the
 * install-permission ("install unknown apps") round-trip.
 */
class UpdateInstallFlow internal constructor(
    private val manager: UpdateManager,
    private val scope: CoroutineScope,
) {
    /** Where the install is in its lifecycle. */
    sealed interface Phase {
        /** Not installing — normal UI. */
        data object Idle : Phase

        /**
         * Update downloaded, but "install unknown apps" hasn't been granted to us. The user is
         * routed to the system toggle via [grantPermission].
         */
        data object NeedsPermission : Phase

        /** The system installer has been asked to install; waiting for its verdict. */
        data object AwaitingSystem : Phase
    }

    var phase by mutableStateOf<Phase>(Phase.Idle)
        private set

    /** Non-error status (installed, cancelled, installer failure), rendered as a caption. */
    var note by mutableStateOf<UiText?>(null)

    /** Failure to start the install. Cleared at the start of each install. */
    var error by mutableStateOf<UiText?>(null)
        private set

    /** Installed successfully. */
    var succeeded by mutableStateOf(false)
        private set

    /** The last requested install, queued across the permission grant. */
    private var pending: Pair<AndroidUpdateInfo, File>? = null

    /** Bound by [rememberUpdateInstallFlow]. */
    internal var permissionLauncher: ActivityResultLauncher<Intent>? = null

    internal var packageName: String = ""

    /** Start installing a downloaded update (from its download CTA). */
    fun install(info: AndroidUpdateInfo, file: File) {
        // Queued before the permission check so the request survives the round trip to Settings. A
        // later call replaces it.
        pending = info to file
        error = null
        if (manager.needsInstallPermission()) {
            phase = Phase.NeedsPermission
            return
        }
        // Cleared only when the installer is actually started. Routing to the permission toggle
        // leaves any earlier caption in place.
        note = null
        phase = Phase.AwaitingSystem
        scope.launch {
            try {
                manager.install(info, file)
            } catch (e: Exception) {
                // The installer could not be started.
                phase = Phase.Idle
                // An UpdateException carries its own user-facing text. Any other failure falls
                // back to the generic start-failed string.
                error = (e as? UpdateException)?.userMessage
                    ?: UiText.Res(R.string.core_update_install_start_failed)
            }
        }
    }

    /** Clear the one-shot status surfaces (caption + snackbar text). */
    fun clearMessages() {
        note = null
        error = null
        succeeded = false
    }

    /** Take the user to the Android toggle that unblocks the queued install (button tap). */
    fun grantPermission() {
        // Does nothing until rememberUpdateInstallFlow has bound a launcher.
        permissionLauncher?.launch(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName"))
        )
    }

    /** Returned from the toggle (granted or not). If granted, press on with the queued install. */
    internal fun onPermissionResult() {
        val (info, file) = pending ?: return
        // The result code is not used. The permission is checked again, and if it is still denied
        // the phase stays NeedsPermission and the pair stays queued.
        if (!manager.needsInstallPermission()) install(info, file)
    }

    /**
     * The system's verdict from the installer. Only meaningful while an install is awaited
     * ([Phase.AwaitingSystem]); other events are ignored.
     */
    internal fun onEvent(event: UpdateInstallEvent) {
        // UpdateEvents is shared, so results are handled only after this flow has handed off to
        // the installer. Dropping back to Idle first means a second event for the same install is
        // ignored.
        if (phase !is Phase.AwaitingSystem) return
        phase = Phase.Idle
        when (event) {
            is UpdateInstallEvent.Success -> {
                succeeded = true
                note = UiText.Res(R.string.settings_update_installed)
            }
            is UpdateInstallEvent.Cancelled -> note =
                UiText.Res(R.string.settings_update_install_cancelled)
            // Keep the installer's own message.
            is UpdateInstallEvent.Failure -> note = event.message
        }
    }
}

/** Build and wire an [UpdateInstallFlow] for a foreground update surface. */
@Composable
fun rememberUpdateInstallFlow(manager: UpdateManager): UpdateInstallFlow {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Keyed on manager, so a different manager gets a fresh flow and the queued install and status
    // are lost.
    val flow = remember(manager) { UpdateInstallFlow(manager, scope) }

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { flow.onPermissionResult() }

    // Reassigned on every composition so the flow always holds the current launcher and package
    // name.
    flow.permissionLauncher = permissionLauncher
    flow.packageName = context.packageName

    // Collect install results while this surface is composed.
    LaunchedEffect(flow) {
        UpdateEvents.events.collect { flow.onEvent(it) }
    }

    return flow
}
