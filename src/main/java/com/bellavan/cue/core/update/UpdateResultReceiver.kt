package com.bellavan.cue.core.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import com.bellavan.cue.R
import com.bellavan.cue.core.UiText

/**
 * Receives the system package-installer callback and maps the raw status int to a typed
 * [UpdateInstallEvent] published on the process-wide [UpdateEvents] bus.
 *
 * A [PackageInstaller.STATUS_PENDING_USER_ACTION] status carries the confirmation intent in
 * `EXTRA_INTENT`, which this receiver starts so the system confirmation UI appears.
 */
class UpdateResultReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without EXTRA_STATUS defaults to STATUS_FAILURE, so it reaches the else
        // branch and publishes a Failure.
        when (intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE,
        )) {
            PackageInstaller.STATUS_SUCCESS -> UpdateEvents.publish(UpdateInstallEvent.Success)

            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // Surface the system confirmation dialog.
                extraIntent(intent)?.let {
                    // The receiver's context is not an Activity, so starting an activity from it
                    // needs FLAG_ACTIVITY_NEW_TASK.
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(it)
                }
            }

            // An aborted install is reported as Cancelled, kept apart from the generic Failure
            // branch.
            PackageInstaller.STATUS_FAILURE_ABORTED ->
                UpdateEvents.publish(UpdateInstallEvent.Cancelled)

            else -> {
                val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                val reason = UiText.raw(message) ?: UiText.Res(R.string.core_update_install_failed)
                UpdateEvents.publish(UpdateInstallEvent.Failure(reason))
            }
        }
    }

    @Suppress("DEPRECATION") // getParcelableExtra(String) is the only form available below API 33.
    private fun extraIntent(intent: Intent): Intent? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        } else {
            intent.getParcelableExtra(Intent.EXTRA_INTENT)
        }

    companion object {
        /** Explicit action the installer broadcasts install-state callbacks to. */
        const val ACTION_INSTALL_STATUS: String =
            "com.bellavan.cue.core.update.INSTALL_STATUS"
    }
}
