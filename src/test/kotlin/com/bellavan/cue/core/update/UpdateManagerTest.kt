package com.bellavan.cue.core.update

import android.app.Application
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.test.core.app.ApplicationProvider
import com.bellavan.cue.R
import com.bellavan.cue.core.AppConfig
import com.bellavan.cue.core.UiText
import com.bellavan.cue.stub.StubServer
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
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowSigningInfo
import java.io.File
import java.util.jar.JarFile

/** J16: check, resumable download with its hash, the identity checks, and the PackageInstaller hand-off. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [UpdateManagerTest.ArchiveSigners::class])
class UpdateManagerTest {
    private val server = StubServer().start()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @After fun stop() { server.stop() }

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

    private fun manager(): UpdateManager {
        AppConfig.create(app).setServerOriginOverride(server.origin)
        // The installed app carries the stand-in's release signer, and may request installs.
        val installed = app.packageManager.getPackageInfo(app.packageName, 0)
        installed.signingInfo = signingInfo(signers(server.update.apk))
        shadowOf(app.packageManager).installPackage(installed)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        return UpdateManager(app, OkHttpClient(), AppConfig.create(app))
    }

    @Test
    fun updateFoundDownloadedWithOneResumeAndHandedToTheInstaller() = runBlocking {
        val manager = manager()
        val info = (manager.check() as UpdateManager.CheckResult.Available).info
        assertEquals(930L, info.versionCode)
        // The connection drops after 1000 bytes; the partial stays and the retry asks for the rest.
        server.update.dropNextAfter = 1000
        try {
            manager.downloadAndVerify(info) {}
            fail("the dropped download should fail")
        } catch (e: UpdateException) {
            assertTrue(e.retryable)
        }
        val file = manager.downloadAndVerify(info) {}
        assertEquals(listOf("", "bytes=1000-"), server.update.ranges.toList())
        assertEquals(UpdateDownloadState.Ready(info, file), manager.downloadState.value)

        // Handed to the installer: a full-install session for this app, written and committed.
        manager.install(info, file)
        assertEquals(app.packageName, app.packageManager.packageInstaller.allSessions.single().appPackageName)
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
            assertEquals(UiText.Res(R.string.core_update_checksum_mismatch), e.userMessage)
        }
        assertEquals(UpdateDownloadState.Failed(UiText.Res(R.string.core_update_checksum_mismatch)), manager.downloadState.value)
        assertTrue(File(app.cacheDir, "updates").listFiles().orEmpty().none { it.name.endsWith(".apk") })
    }

    companion object {
        fun signers(apk: File): List<Signature> = JarFile(apk, true).use { jar ->
            val entry = jar.getJarEntry("AndroidManifest.xml")
            jar.getInputStream(entry).use { it.readBytes() }
            entry.certificates.orEmpty().map { Signature(it.encoded) }
        }

        fun signingInfo(signatures: List<Signature>): SigningInfo = Shadow.newInstanceOf(SigningInfo::class.java).also {
            Shadow.extract<ShadowSigningInfo>(it).setSignatures(signatures.toTypedArray())
        }
    }
}
