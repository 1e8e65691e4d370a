/*
 * Exercises UpdateManager under Robolectric against a StubServer. Each test gets its manager from
 * manager(), which points AppConfig at the server and registers the app's own package there, and
 * then calls check() to get the offered update info. The first test downloads that update over a
 * connection that breaks partway, resumes the download and hands the file to PackageInstaller,
 * then declines the confirmation. The other two show that a hash mismatch and a different signer
 * each raise UpdateException with their own user message.
 */
package com.bellavan.cue.core.update

import android.app.Application
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.bellavan.cue.R
import com.bellavan.cue.core.AppConfig
import com.bellavan.cue.core.UiText
import com.bellavan.cue.stub.ArchiveSigners
import com.bellavan.cue.stub.ConfirmedInstalls
import com.bellavan.cue.stub.StubServer
import com.bellavan.cue.stub.answerInstaller
import com.bellavan.cue.stub.installApp
import com.bellavan.cue.stub.signingInfo
import com.bellavan.cue.stub.update
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** Updates: check, resumable download with its hash, the identity checks, and the PackageInstaller hand-off. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [ArchiveSigners::class, ConfirmedInstalls::class])
class UpdateManagerTest {
    /**
     * The server is created and started with each test instance, and JUnit builds a new instance
     * for every test method; stop() shuts it down after each one.
     */
    private val server = StubServer().start()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @After fun stop() { server.stop() }

    private fun manager(): UpdateManager {
        // The override is written before the UpdateManager is built. The manager gets its own
        // AppConfig.create(app), which has to see this override to reach the stub server.
        AppConfig.create(app).setServerOriginOverride(server.origin)
        server.installApp(app)
        return UpdateManager(app, OkHttpClient(), AppConfig.create(app))
    }

    @Test
    fun updateFoundDownloadedWithOneResumeAndHandedToTheInstaller() = runBlocking {
        val manager = manager()
        // The cast throws ClassCastException when check() returns any result other than Available,
        // which fails the test before any download starts.
        val info = (manager.check() as UpdateManager.CheckResult.Available).info
        assertEquals(930L, info.versionCode)
        // The connection drops after 1000 bytes; the partial stays and the retry asks for the rest.
        server.update.dropNextAfter = 1000
        try {
            manager.downloadAndVerify(info) {}
            fail("the dropped download should fail")
        } catch (e: UpdateException) {
            // A retryable failure tells the caller that calling downloadAndVerify again is
            // expected to resume from the partial file.
            assertTrue(e.retryable)
        }
        val file = manager.downloadAndVerify(info) {}
        // The ranges list holds exactly two requests: one for the whole file and one for the
        // missing tail.
        assertEquals(listOf("", "bytes=1000-"), server.update.ranges.toList())
        // The state flow's Ready value carries the same info and file that the call returned, so
        // the UI and the caller agree on the result.
        assertEquals(UpdateDownloadState.Ready(info, file), manager.downloadState.value)

        // Handed to the installer: a full-install session for this app, written and committed.
        manager.install(info, file)
        // single() fails if there are zero sessions or more than one, so install() must open
        // exactly one session, and it must be for this package.
        assertEquals(app.packageName, app.packageManager.packageInstaller.allSessions.single().appPackageName)
        // The system asks the user to confirm; declining reports the install as cancelled.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PackageInstaller.ACTION_CONFIRM_INSTALL, shadowOf(app).nextStartedActivity.action)
        answerInstaller(app, yes = false)
        shadowOf(Looper.getMainLooper()).idle()
        // replayCache.last() reads the newest event the shared flow kept, so older cached events
        // don't affect this check.
        assertEquals(UpdateInstallEvent.Cancelled, UpdateEvents.events.replayCache.last())
    }

    @Test
    fun aDownloadNotMatchingItsHashIsRefused() = runBlocking {
        val manager = manager()
        val info = (manager.check() as UpdateManager.CheckResult.Available).info
        server.update.damaged = true
        try {
            manager.downloadAndVerify(info) {}
            fail("a damaged download must not be accepted")
        } catch (e: UpdateException) {
            // The checksum failure reaches the caller as this specific resource, not as a generic
            // error.
            assertEquals(UiText.Res(R.string.core_update_checksum_mismatch), e.userMessage)
        }
        assertEquals(UpdateDownloadState.Failed(UiText.Res(R.string.core_update_checksum_mismatch)), manager.downloadState.value)
        // orEmpty() turns a missing updates directory into an empty list. The check passes when no
        // .apk is left there after the refusal.
        assertTrue(File(app.cacheDir, "updates").listFiles().orEmpty().none { it.name.endsWith(".apk") })
    }

    @Test
    fun anUpdateSignedByAnotherKeyIsRefused() = runBlocking {
        val manager = manager()
        // The installed app carries another key than the one that signed the update.
        val installed = app.packageManager.getPackageInfo(app.packageName, 0)
        // Replacing signingInfo and reinstalling the package through the shadow changes the
        // installed signer that the manager compares against, and it happens before check() runs.
        installed.signingInfo = signingInfo(listOf(Signature("0a0b0c0d")))
        shadowOf(app.packageManager).installPackage(installed)
        val info = (manager.check() as UpdateManager.CheckResult.Available).info
        try {
            manager.downloadAndVerify(info) {}
            fail("an update signed by another key must not be accepted")
        } catch (e: UpdateException) {
            assertEquals(UiText.Res(R.string.core_update_wrong_signer), e.userMessage)
        }
    }
}
