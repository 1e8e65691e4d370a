package com.bellavan.cue.core.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import com.bellavan.cue.BuildConfig
import com.bellavan.cue.R
import com.bellavan.cue.core.AppConfig
import com.bellavan.cue.core.UiText
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * In-app update flow: check the app-version endpoint, download + verify the APK (optionally in the
 * background via [UpdateDownloadWorker]), and hand it to PackageInstaller.
 *
 * [checkQuietly] runs [check] only when [UpdateNudgePolicy] says a check is due; a manual [check]
 * always runs. Both schedule the background download when "download automatically" is on.
 *
 * Safety: the APK URL resolves against the app origin, the SHA-256 is checked both while streaming
 * and again while staging into PackageInstaller, and the APK must match the package name, the
 * reported version code, and the installed signer set before a commit.
 */
class UpdateManager(
    private val context: Context,
    private val client: OkHttpClient,
    private val config: AppConfig,
    private val nudge: UpdateNudgeStore = UpdateNudgeStore.create(context),
) {
    private val _available = MutableStateFlow<AndroidUpdateInfo?>(
        // Restore the last-seen update from prefs (so the banner survives process death) but drop it if
        // this build is already at or past it.
        UpdateNudgePolicy.stillAvailable(nudge.lastAvailable, getInstalledVersionCode()).also { restored ->
            if (restored == null && nudge.lastAvailable != null) nudge.recordAvailable(null)
        },
    )
    val available: StateFlow<AndroidUpdateInfo?> = _available.asStateFlow()

    /** versionCode the user chose "not now" for. */
    private val _dismissedVersionCode = MutableStateFlow(nudge.dismissedVersionCode)
    val dismissedVersionCode: StateFlow<Long?> = _dismissedVersionCode.asStateFlow()

    private val quietCheckInFlight = AtomicBoolean(false)

    private val downloader = ResumableDownloader(client, File(context.cacheDir, "updates"))
    private val downloadMutex = Mutex()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * If a finished file for the restored update is already on disk, the install surface starts as
     * Ready without re-downloading.
     */
    private val _downloadState = MutableStateFlow(
        _available.value?.let { info ->
            downloader.existingFinal(info.sha256)?.let { UpdateDownloadState.Ready(info, it) }
        } ?: UpdateDownloadState.Idle,
    )
    val downloadState: StateFlow<UpdateDownloadState> = _downloadState.asStateFlow()

    /** Whether updates are downloaded in the background. */
    private val _autoDownload = MutableStateFlow(nudge.autoDownload)
    val autoDownload: StateFlow<Boolean> = _autoDownload.asStateFlow()

    val autoDownloadEnabled: Boolean
        get() = _autoDownload.value

    /** "Allow mobile data" — whether background downloads may run on a metered connection. */
    private val _allowMobileData = MutableStateFlow(nudge.allowMobileData)
    val allowMobileData: StateFlow<Boolean> = _allowMobileData.asStateFlow()

    /**
     * ignoreUnknownKeys tolerates new manifest fields. coerceInputValues replaces a null in a
     * non-null field with the field's default.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        coerceInputValues = true
    }

    init {
        // Drop cached downloads other than the restored update's (all of them if none is pending).
        val keep = _available.value?.sha256
        // Purging under the mutex keeps it from deleting a file that a download or install is
        // using.
        scope.launch { downloadMutex.withLock { downloader.purgeExcept(keep) } }
        // Queue the background download for an update restored from prefs.
        scheduleBackgroundDownload(replace = false)
    }

    /**
     * Run [check] only when [UpdateNudgePolicy] says a check is due, and record the attempt. A manual
     * [check] ignores this gate entirely.
     */
    suspend fun checkQuietly(nowMs: Long = System.currentTimeMillis()) {
        val currentVc = getInstalledVersionCode()
        if (!UpdateNudgePolicy.shouldCheck(nudge.lastAttemptAtMs, nudge.lastAttemptSucceeded, nowMs, nudge.lastAttemptVersionCode, currentVc)) return
        // A second concurrent quiet check returns without running or recording an attempt.
        if (!quietCheckInFlight.compareAndSet(false, true)) return
        try {
            val result = check()
            // Both Available and UpToDate count as success. The attempt is stamped with nowMs
            // taken before the network call.
            nudge.recordAttempt(succeeded = result !is CheckResult.Failed, nowMs = nowMs, installedVersionCode = currentVc)
        } finally {
            quietCheckInFlight.set(false)
        }
    }

    /** "Not now" on the banner — records this update's version code as dismissed. */
    fun dismissBanner(info: AndroidUpdateInfo) {
        nudge.recordDismissed(info.versionCode)
        _dismissedVersionCode.value = info.versionCode
    }

    sealed interface CheckResult {
        data class Available(val info: AndroidUpdateInfo) : CheckResult
        data object UpToDate : CheckResult
        data class Failed(val message: UiText) : CheckResult
    }

    /**
     * Turn background downloads on or off. Turning it on also schedules the download if an update is
     * already pending; turning it off cancels the queued download.
     */
    fun setAutoDownload(enabled: Boolean) {
        nudge.autoDownload = enabled
        _autoDownload.value = enabled
        if (enabled) scheduleBackgroundDownload(replace = true)
        else runCatching { UpdateDownloadWorker.cancel(context) }
    }

    /**
     * Flip whether automatic downloads may use mobile data. Changing the constraint re-enqueues the
     * pending download so it runs under the new network policy.
     */
    fun setAllowMobileData(allowed: Boolean) {
        nudge.allowMobileData = allowed
        _allowMobileData.value = allowed
        // This re-queues only when auto-download is on and an update is pending, because
        // scheduleBackgroundDownload returns early otherwise.
        scheduleBackgroundDownload(replace = true)
    }

    /** Queue (or re-queue) the background download whenever an update is known and auto-download is on. */
    private fun scheduleBackgroundDownload(replace: Boolean) {
        val pending = _available.value ?: return
        if (!_autoDownload.value) return
        val current = _downloadState.value
        // A Ready file for the same APK needs no worker. Hashes are compared case-insensitively
        // because hex case may differ.
        if (current is UpdateDownloadState.Ready && current.info.sha256.equals(pending.sha256, ignoreCase = true)) return
        // A scheduling failure is logged and never propagates to the caller.
        runCatching { UpdateDownloadWorker.enqueue(context, _allowMobileData.value, replace) }
            .onFailure { Log.w("cueUpdate", "could not schedule the update download", it) }
    }

    suspend fun check(): CheckResult = withContext(Dispatchers.IO) {
        try {
            // A null from resolve means no usable manifest URL, which is reported as a distinct
            // failure.
            val manifestUrl = config.appOrigin.resolve("/api/app-version")
                ?: return@withContext CheckResult.Failed(UiText.Res(R.string.core_update_bad_url))
            val request = Request.Builder()
                .url(manifestUrl)
                .header("Accept", "application/json")
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    return@withContext CheckResult.Failed(UiText.Res(R.string.core_update_check_failed_http, response.code))
                }
                val raw = response.body.string()
                val android = json.decodeFromString(AppVersionResponse.serializer(), raw).android
                // A missing android entry, or a version code not newer than this build, takes the
                // up-to-date branch and clears the pending update.
                if (android != null && UpdateLogic.isNewer(android.versionCode, getInstalledVersionCode())) {
                    val oldInfo = _available.value
                    _available.value = android
                    nudge.recordAvailable(android)
                    reconcileDownloadState(android)
                    // A different APK than before replaces any download queued for the old one.
                    val updateChanged = oldInfo != null && !oldInfo.sha256.equals(android.sha256, ignoreCase = true)
                    scheduleBackgroundDownload(replace = updateChanged)
                    CheckResult.Available(android)
                } else {
                    _available.value = null
                    nudge.recordAvailable(null)
                    // The pending update is gone — stop any queued download; the orphaned file is
                    // swept just below.
                    runCatching { UpdateDownloadWorker.cancel(context) }
                    // An in-flight download or verification keeps its state. Only resting states
                    // fall back to Idle.
                    if (_downloadState.value !is UpdateDownloadState.Downloading &&
                        _downloadState.value !is UpdateDownloadState.Verifying
                    ) {
                        _downloadState.value = UpdateDownloadState.Idle
                    }
                    // The purge waits on the download mutex, so it runs after any in-flight
                    // download releases it.
                    scope.launch { downloadMutex.withLock { downloader.purgeExcept(null) } }
                    CheckResult.UpToDate
                }
            }
        } catch (error: Exception) {
            Log.w("cueUpdate", "update check failed", error)
            CheckResult.Failed(UiText.Res(R.string.core_update_check_failed))
        }
    }

    /**
     * Align the download state with a fresh manifest — only when nothing is in flight. A `Ready` file
     * for a different APK than the new update's is replaced by whatever is on disk for the new one.
     */
    private fun reconcileDownloadState(newInfo: AndroidUpdateInfo) {
        val state = _downloadState.value
        // Downloading and Verifying are owned by the running download and are left untouched.
        if (state is UpdateDownloadState.Downloading || state is UpdateDownloadState.Verifying) return
        if (state is UpdateDownloadState.Ready) {
            if (!state.info.sha256.equals(newInfo.sha256, ignoreCase = true)) {
                // The ready APK is for an older update — discard it from the install surface.
                _downloadState.value = idleOrReady(newInfo)
            }
        } else {
            _downloadState.value = idleOrReady(newInfo)
        }
    }

    private fun idleOrReady(newInfo: AndroidUpdateInfo): UpdateDownloadState =
        downloader.existingFinal(newInfo.sha256)?.let { UpdateDownloadState.Ready(newInfo, it) } ?: UpdateDownloadState.Idle

    fun startDownload(info: AndroidUpdateInfo) {
        scope.launch {
            try {
                // Progress reaches the UI through downloadState, so no callback is needed here. A
                // failure has already set Failed.
                downloadAndVerify(info) {}
            } catch (_: UpdateException) {
                // state already Failed
            }
        }
    }

    /**
     * Download and verify. [background] = true when running from the background worker: a retryable
     * failure then leaves the state `Idle` instead of `Failed`. Other failures still surface as
     * `Failed` even in the background.
     */
    suspend fun downloadAndVerify(
        info: AndroidUpdateInfo,
        background: Boolean = false,
        onProgress: (Float) -> Unit,
    ): File = withContext(Dispatchers.IO) {
        downloadMutex.withLock {
            try {
                val apkUrl = UpdateLogic.resolveApkUrl(config.appOrigin, info.apkUrl)
                    ?: throw UpdateException(UiText.Res(R.string.core_update_unsafe_location))
                // The URL is resolved before any state change, so an unsafe location fails without
                // showing a spinner.
                _downloadState.value = UpdateDownloadState.Downloading(null)

                val file = downloader.download(apkUrl, info.sha256) { fraction ->
                    _downloadState.value = when {
                        // A negative fraction means the total size is unknown, so progress is
                        // shown as indeterminate.
                        fraction < 0f -> UpdateDownloadState.Downloading(null)
                        // Once every byte has arrived the download is still hash-checking, so the
                        // UI shows Verifying.
                        fraction >= 1f -> UpdateDownloadState.Verifying
                        else -> UpdateDownloadState.Downloading(fraction)
                    }
                    onProgress(fraction)
                }
                _downloadState.value = UpdateDownloadState.Verifying
                try {
                    verifyArchive(file, info)
                } catch (contentError: UpdateException) {
                    // A failed content check removes the file so a retry fetches it again rather
                    // than reusing bad bytes.
                    downloader.discard(info.sha256)
                    throw contentError
                } catch (parserOrIoError: Exception) {
                    // Treat unreadable bytes like a checksum failure: remove the bad artifact so a
                    // retry downloads it fresh.
                    downloader.discard(info.sha256)
                    throw UpdateException(UiText.Res(R.string.core_update_unverifiable), parserOrIoError)
                }
                _downloadState.value = UpdateDownloadState.Ready(info, file)
                file
            } catch (error: UpdateException) {
                // A retryable failure in a background attempt keeps the state `Idle` rather than
                // showing an error.
                _downloadState.value = if (background && error.retryable) {
                    UpdateDownloadState.Idle
                } else {
                    UpdateDownloadState.Failed(error.userMessage)
                }
                throw error
            } catch (error: CancellationException) {
                // Do not leave a stale Downloading spinner behind when the coroutine is cancelled.
                _downloadState.value = UpdateDownloadState.Idle
                // Rethrowing preserves coroutine cancellation after the state is reset.
                throw error
            }
        }
    }

    /** Whether this install lacks the permission to request package installs. */
    fun needsInstallPermission(): Boolean =
        !context.packageManager.canRequestPackageInstalls()

    /** Stage the verified + signature-checked APK into a PackageInstaller session and commit it. */
    suspend fun install(info: AndroidUpdateInfo, file: File) = withContext(Dispatchers.IO) {
        // The mutex prevents a concurrent download from rewriting the file while it is hashed and
        // parsed.
        downloadMutex.withLock {
            try {
                if (!file.isFile) throw UpdateException(UiText.Res(R.string.core_update_unreadable))
                // Hashing comes before the archive parse, so a replaced or truncated file is
                // rejected without trusting its manifest.
                if (!UpdateLogic.hexEquals(info.sha256, downloader.hashOf(file))) {
                    throw UpdateException(UiText.Res(R.string.core_update_checksum_mismatch))
                }
                // Revalidate right before opening a session: the file may have changed since it
                // was first verified.
                verifyArchive(file, info)
            } catch (error: Exception) {
                // Any failure here, including a missing file, discards the cached artifact and
                // surfaces Failed, so the next attempt downloads afresh.
                downloader.discard(info.sha256)
                val update = error as? UpdateException
                    ?: UpdateException(UiText.Res(R.string.core_update_unverifiable), error)
                _downloadState.value = UpdateDownloadState.Failed(update.userMessage)
                throw update
            }
        }
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(context.packageName)
            // API 31+: skip the user confirmation where the platform allows it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
        }
        val sessionId = installer.createSession(params)
        try {
            installer.openSession(sessionId).use { session ->
                val digest = MessageDigest.getInstance("SHA-256")
                // Declaring the full length up front lets the session size the staged file.
                session.openWrite("cue-update.apk", 0, file.length()).use { out ->
                    file.inputStream().use { input ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            digest.update(buffer, 0, read)
                            out.write(buffer, 0, read)
                        }
                    }
                    // fsync flushes the staged bytes to disk before the session is committed.
                    session.fsync(out)
                }
                // Protect against the file being replaced between archive verification and
                // streaming it into the session.
                if (!UpdateLogic.hexEquals(info.sha256, digest.digest().toHex())) {
                    throw UpdateException(UiText.Res(R.string.core_update_checksum_mismatch))
                }

                val intent = Intent(context, UpdateResultReceiver::class.java)
                    .setAction("com.bellavan.cue.core.update.INSTALL_STATUS")
                // Using the session id as the request code gives each session its own
                // PendingIntent. FLAG_MUTABLE lets the installer add its status extras to the
                // broadcast.
                val pending = PendingIntent.getBroadcast(
                    context,
                    sessionId,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
                )
                session.commit(pending.intentSender)
            }
        } catch (error: Exception) {
            // The session is abandoned on every failure so no half-written session lingers. Only
            // UpdateException also discards the file and sets Failed. Other errors are rewrapped
            // and leave the download state as it was.
            runCatching { installer.abandonSession(sessionId) }
            if (error is UpdateException) {
                // The staged bytes are not the verified file: drop it so it is not installed later.
                downloader.discard(info.sha256)
                _downloadState.value = UpdateDownloadState.Failed(error.userMessage)
                throw error
            }
            throw UpdateException(UiText.Res(R.string.core_update_install_start_failed), error)
        }
    }

    /**
     * Install-time identity gate: the archive must carry this app's package name, the reported
     * version code, and a signer set matching the existing install.
     */
    private fun verifyArchive(file: File, info: AndroidUpdateInfo) {
        val pm = context.packageManager
        val signingFlags = signingFlags()
        // A null result means the platform could not parse the file as an APK.
        val archive = pm.getPackageArchiveInfo(file.absolutePath, signingFlags)
            ?: throw UpdateException(UiText.Res(R.string.core_update_unreadable))
        if (archive.packageName != context.packageName) throw UpdateException(UiText.Res(R.string.core_update_wrong_app))
        // The archive must carry exactly the version code the manifest reported, not merely a
        // newer one.
        if (longVersionCode(archive) != info.versionCode) throw UpdateException(UiText.Res(R.string.core_update_wrong_version))
        val archiveSigners = signerDigestSet(archive)
        // An empty signer set would otherwise equal an equally empty installed set.
        if (archiveSigners.isEmpty()) throw UpdateException(UiText.Res(R.string.core_update_unsigned))
        val installed = pm.getPackageInfo(context.packageName, signingFlags)
        val installedSigners = signerDigestSet(installed)
        // Accept an exact signer-set match, or an archive signed only by the installed package's
        // current certificate. Partial overlaps are rejected.
        val installedLineageCurrent = currentCertDigest(installed)
        // An exact signer-set match passes, and so does an archive signed only by the installed
        // current certificate. For example, installed history {A, B} with B current accepts an
        // archive signed by {B} and rejects one signed by {A} or {A, C}.
        if (archiveSigners != installedSigners &&
            (installedLineageCurrent == null || archiveSigners != setOf(installedLineageCurrent))
        ) {
            throw UpdateException(UiText.Res(R.string.core_update_wrong_signer))
        }
    }

    private fun signingFlags(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // GET_SIGNING_CERTIFICATES exposes rotation history from API 28. Older releases only
            // have the flat signature list.
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        }

    private fun longVersionCode(packageInfo: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode
        else @Suppress("DEPRECATION") packageInfo.versionCode.toLong()

    private fun signerDigestSet(packageInfo: PackageInfo): Set<String> {
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val signingInfo = packageInfo.signingInfo ?: return emptySet()
            // With one signer the history includes past rotated certificates as well as the
            // current one. With several signers only the current set is used.
            if (signingInfo.hasMultipleSigners()) signingInfo.apkContentsSigners
            else signingInfo.signingCertificateHistory
        } else {
            @Suppress("DEPRECATION") packageInfo.signatures
        }.orEmpty()
        // Each certificate is compared by the SHA-256 hex of its encoded bytes. Null entries are
        // dropped, so a set can come out empty.
        return signatures.mapNotNull { signature ->
            signature?.let { UpdateLogic.sha256Hex(it.toByteArray()) }
        }.toSet()
    }

    private fun currentCertDigest(packageInfo: PackageInfo): String? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val signingInfo = packageInfo.signingInfo ?: return null
            // With multiple signers there is no lineage to consult, so only the exact-set
            // comparison can pass.
            if (signingInfo.hasMultipleSigners()) return null
            signingInfo.signingCertificateHistory?.lastOrNull()
        } else {
            @Suppress("DEPRECATION") packageInfo.signatures?.lastOrNull()
        }?.let { UpdateLogic.sha256Hex(it.toByteArray()) }
    }

    /**
     * The installed version is this build's compiled version code, not a PackageManager lookup.
     */
    private fun getInstalledVersionCode(): Long = BuildConfig.VERSION_CODE.toLong()

    companion object {
        /** Largest update APK size accepted, in bytes. */
        const val MAX_APK_BYTES = 300L * 1024L * 1024L
    }
}
