// The device's part of the update job, for the start command and the tests: the installed app signed by
// the stand-in's release key, the platform reading an APK's signer, the job scheduler running due WorkManager
// work once its network is up, and the package installer asking the user to confirm a committed session.
package com.bellavan.cue.stub

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.startup.InitializationProvider
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.impl.StartStopToken
import androidx.work.impl.WorkLauncherImpl
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkGenerationalId
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.jar.JarFile

/**
 * Robolectric parses an APK's manifest but not its v1 signature block; this reads the signer from the
 * archive's own signed JAR entries, as the platform would, so the signer check runs on real certificates.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class ArchiveSigners : ShadowApplicationPackageManager() {
    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? {
        val info = super.getPackageArchiveInfo(archiveFilePath, flags and PackageManager.GET_SIGNING_CERTIFICATES.inv())
        if (info != null && flags and PackageManager.GET_SIGNING_CERTIFICATES != 0) info.signingInfo = signingInfo(signers(File(archiveFilePath)))
        return info
    }
}

/**
 * A committed session waits for the user, as the system asks an app that isn't its own installer of record to
 * confirm: its status receiver hears STATUS_PENDING_USER_ACTION with the confirmation to start, and the answer
 * comes from [answerInstaller]. (Robolectric's own commit reports at once, with no status: the app reads a failure.)
 */
@Implements(PackageInstaller.Session::class)
class ConfirmedInstalls : ShadowPackageInstaller.ShadowSession() {
    var id = 0
        private set
    /** Where the system reports the committed session's result, until it is answered. */
    var awaiting: IntentSender? = null

    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        id = ReflectionHelpers.getField(this, "sessionId")
        awaiting = statusReceiver
        val confirm = Intent(PackageInstaller.ACTION_CONFIRM_INSTALL).putExtra(PackageInstaller.EXTRA_SESSION_ID, id)
        statusReceiver.sendIntent(
            RuntimeEnvironment.getApplication(), 0,
            Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, id)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm),
            null, null,
        )
    }
}

/** The installed app as the device holds it: signed by the stand-in's release key, and allowed to request
 *  package installs. Call it before MainActivity starts. */
fun StubServer.installApp(app: Application) {
    val installed = app.packageManager.getPackageInfo(app.packageName, 0)
    installed.signingInfo = signingInfo(signers(update.apk))
    shadowOf(app.packageManager).installPackage(installed)
    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
}

/** Starts WorkManager as the device does when the app's process starts: through the manifest's androidx.startup
 *  provider, which Robolectric never starts. Call it once, before MainActivity starts. */
fun startWorkManager(app: Application) {
    if (!WorkManager.isInitialized()) Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
}

/**
 * Runs each enqueued WorkManager work whose constraints the host meets now, as the device's job scheduler does
 * once they hold (Robolectric's runs no job): its network must be the validated one the host reports (unmetered
 * where the work asks for it); battery and storage are the host's, never low. A delay still ahead of it
 * (initial, backoff or period) counts as passed. Call it after each step; it returns once WorkManager has the work
 * to run, which goes on on its threads.
 */
fun runDueWork(app: Context) {
    if (!WorkManager.isInitialized()) return
    val wm = WorkManagerImpl.getInstance(app)
    val due = wm.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()
        .filter { networkMet(app, it.constraints.requiredNetworkType) }
    if (due.isEmpty()) return
    // WorkManager's database is not for the main thread: on its own task thread, as its schedulers do.
    CompletableFuture.runAsync({
        val specs = wm.workDatabase.workSpecDao()
        val launcher = WorkLauncherImpl(wm.processor, wm.workTaskExecutor)
        for (work in due) {
            val id = work.id.toString()
            val ahead = work.nextScheduleTimeMillis - System.currentTimeMillis()
            if (ahead > 0) specs.getWorkSpec(id)?.let { specs.setLastEnqueueTime(id, it.lastEnqueueTime - ahead) }
            launcher.startWork(StartStopToken(WorkGenerationalId(id, work.generation)))
        }
    }, wm.workTaskExecutor.serialTaskExecutor).get()
}

private fun networkMet(app: Context, type: NetworkType): Boolean {
    if (type == NetworkType.NOT_REQUIRED) return true
    val cm = app.getSystemService(ConnectivityManager::class.java) ?: return false
    val caps = cm.activeNetwork?.let { cm.getNetworkCapabilities(it) } ?: return false
    return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
        (type != NetworkType.UNMETERED || caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED))
}

/**
 * Answers the last committed session as the user's confirmation does: the install succeeds ([yes]) or fails as
 * aborted, and the system reports it to the session's status receiver.
 */
fun answerInstaller(app: Context, yes: Boolean) {
    val installer = app.packageManager.packageInstaller
    val session = installer.mySessions.map { it.sessionId }.sortedDescending()
        .map { Shadow.extract<ConfirmedInstalls>(installer.openSession(it)) }
        .firstOrNull { it.awaiting != null } ?: error("no committed install awaits the user")
    val receiver = session.awaiting!!
    session.awaiting = null
    val result = Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, session.id)
        .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, app.packageName)
    if (yes) result.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
        .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_SUCCEEDED")
    else result.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED)
        .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_ABORTED: User rejected permissions")
    receiver.sendIntent(app, 0, result, null, null)
}

/** The certificates that signed [apk]'s v1 (JAR) signature. */
fun signers(apk: File): List<Signature> = JarFile(apk, true).use { jar ->
    val entry = jar.getJarEntry("AndroidManifest.xml")
    jar.getInputStream(entry).use { it.readBytes() }
    entry.certificates.orEmpty().map { Signature(it.encoded) }
}

/** Signing info that names [signatures], as the package manager reports it. */
fun signingInfo(signatures: List<Signature>): SigningInfo = Shadow.newInstanceOf(SigningInfo::class.java).also {
    Shadow.extract<ShadowSigningInfo>(it).setSignatures(signatures.toTypedArray())
}
