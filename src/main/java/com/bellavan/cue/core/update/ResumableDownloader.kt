package com.bellavan.cue.core.update

import com.bellavan.cue.R
import com.bellavan.cue.core.UiText
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Downloads an update artifact and resumes from an existing partial file instead of starting from zero.
 * Every protocol choice (Range headers, how to treat a response, file names) comes from [ResumeLogic];
 * the final file is only returned once its bytes hash equal to the expected sha256.
 *
 * All files live under [dir] and are named after the expected sha256, never after a network-supplied name.
 */
class ResumableDownloader(
    private val client: OkHttpClient,
    private val dir: File,
    private val maxBytes: Long = 300L * 1024L * 1024L,
) {
    /** The final artifact file for [sha256], if one is present. */
    fun existingFinal(sha256: String): File? {
        val stem = ResumeLogic.stem(sha256) ?: return null
        return File(dir, ResumeLogic.finalName(stem)).takeIf { it.isFile }
    }

    /** Deletes the files in [dir] that [ResumeLogic] considers stale with respect to [keepSha256]. */
    fun purgeExcept(keepSha256: String?) {
        val keep = keepSha256?.let { ResumeLogic.stem(it) }
        dir.listFiles()?.forEach { f ->
            if (ResumeLogic.isStale(f.name, keep)) f.deleteRecursively()
        }
    }

    /** sha256 of a completed artifact for re-verification. */
    fun hashOf(file: File): String = hashFile(file, length = file.length())

    /** Remove every artifact for [sha256]. */
    fun discard(sha256: String) {
        val stem = ResumeLogic.stem(sha256) ?: return
        File(dir, ResumeLogic.partName(stem)).delete()
        File(dir, ResumeLogic.validatorName(stem)).delete()
        File(dir, ResumeLogic.finalName(stem)).delete()
    }

    /**
     * Download [url] for the artifact whose manifest sha256 is [sha256], resuming from an existing partial,
     * re-verify the byte stream, and return the final file. [onProgress] reports 0f..1f against the best-known
     * total. Throws [UpdateException] (user-safe, with a [com.bellavan.cue.core.UiText] per message) on
     * network/cap/checksum failures; cancellation is rethrown as is.
     */
    @Suppress("ThrowsCount", "TooGenericExceptionCaught")
    suspend fun download(url: HttpUrl, sha256: String, onProgress: (Float) -> Unit): File {
        // A sha256 that yields no stem is reported as a checksum mismatch before any file in dir
        // is created or touched.
        val stem = ResumeLogic.stem(sha256) ?: throw UpdateException(
            UiText.Res(R.string.core_update_checksum_mismatch),
        )
        dir.mkdirs()
        // Files for other artifacts are cleared before this one is written.
        purgeExcept(sha256)
        val part = File(dir, ResumeLogic.partName(stem))
        val validator = File(dir, ResumeLogic.validatorName(stem))
        val final = File(dir, ResumeLogic.finalName(stem))
        if (final.isFile) {
            // Any failure while hashing the existing final counts as a mismatch, so an unreadable
            // file is deleted and downloaded again instead of being returned.
            if (runCatching { UpdateLogic.hexEquals(stem, hashFile(final, final.length())) }.getOrDefault(false)) {
                return final
            }
            final.delete()
        }

        val md = MessageDigest.getInstance("SHA-256")
        var restarted = false
        while (true) {
            currentCoroutineContext().ensureActive()
            var offset = if (part.isFile) part.length() else 0L
            // A blank validator file counts as no validator.
            val storedValidator = validator.takeIf { it.isFile }?.readText()?.trim()?.ifEmpty { null }
            if (offset > 0L && (storedValidator == null || offset > maxBytes)) {
                // no validator to guard Range, or a pre-oversized partial — start clean.
                part.delete(); validator.delete(); offset = 0L
            }
            // Seed the hash with the bytes already on disk so the final digest covers the whole file.
            md.reset()
            if (offset > 0L) {
                try {
                    hashInto(part, offset, md)
                } catch (e: IOException) {
                    throw UpdateException(UiText.Res(R.string.core_update_download_failed), e, retryable = true)
                }
            }

            val request = Request.Builder()
                .url(url)
                .header("Accept", "application/octet-stream")
            ResumeLogic.rangeHeaders(offset, storedValidator).forEach { (k, v) -> request.header(k, v) }
            val restart = try {
                client.newCall(request.build()).execute().use { response ->
                    when (val decision = ResumeLogic.decide(response.code, response.header("Content-Range"), offset)) {
                        is ResumeLogic.Decision.Append -> {
                            // On a resumed append the stored validator is kept; it is only written
                            // when the body starts at byte zero.
                            if (offset == 0L) writeValidator(validator, response)
                            // Prefer the total from Content-Range; otherwise add the body length
                            // to the resumed offset, e.g. offset 1000 plus a 4000-byte body gives
                            // 5000.
                            val total = decision.total ?: response.body.contentLength().takeIf { it >= 0 }?.plus(offset)
                            stream(response, part, append = offset > 0L, offset = offset, total = total, md = md, sha256 = sha256, onProgress = onProgress)
                            false
                        }
                        is ResumeLogic.Decision.WriteFromZero -> {
                            // The whole body is sent: restart the hash and overwrite the partial.
                            md.reset()
                            writeValidator(validator, response)
                            val total = response.body.contentLength().takeIf { it >= 0 }
                            stream(response, part, append = false, offset = 0L, total = total, md = md, sha256 = sha256, onProgress = onProgress)
                            false
                        }
                        is ResumeLogic.Decision.DiscardAndRestart -> {
                            part.delete(); validator.delete()
                            // Only one discard-and-restart is allowed per call, so a server that
                            // keeps rejecting the range cannot loop forever.
                            if (restarted) {
                                throw UpdateException(UiText.Res(R.string.core_update_download_failed), retryable = true)
                            }
                            restarted = true
                            true
                        }
                        is ResumeLogic.Decision.Fail -> {
                            throw UpdateException(
                                UiText.Res(R.string.core_update_download_failed_http, decision.code),
                                retryable = ResumeLogic.isRetryableStatus(decision.code),
                            )
                        }
                    }
                }
            } catch (e: UpdateException) {
                // UpdateException and cancellation must pass through unchanged; the generic catch
                // below would otherwise wrap them as retryable download failures.
                throw e
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // partial bytes stay on disk so a retry can resume
                throw UpdateException(UiText.Res(R.string.core_update_download_failed), e, retryable = true)
            }
            if (!restart) break
        }

        // The digest covers the bytes hashed from the partial plus the bytes streamed in this
        // call, so it matches the whole file.
        val actual = md.digest().toHex()
        if (!UpdateLogic.hexEquals(stem, actual)) {
            // hash mismatch — drop the bad bytes so the next attempt starts clean.
            part.delete(); validator.delete()
            throw UpdateException(UiText.Res(R.string.core_update_checksum_mismatch))
        }
        // The final name is only ever given to bytes whose hash matched.
        if (!part.renameTo(final)) {
            throw UpdateException(UiText.Res(R.string.core_update_download_failed), retryable = true)
        }
        validator.delete() // the sha256-verified artifact no longer needs its validator.
        return final
    }

    @Suppress("LongParameterList", "ThrowsCount")
    private suspend fun stream(
        response: Response,
        part: File,
        append: Boolean,
        offset: Long,
        total: Long?,
        md: MessageDigest,
        sha256: String,
        onProgress: (Float) -> Unit,
    ) {
        // An announced total over the cap fails before any byte is written and removes every file
        // for this artifact.
        if (total != null && total > maxBytes) {
            discard(sha256)
            throw UpdateException(UiText.Res(R.string.core_update_too_large))
        }
        onProgress(ResumeLogic.fraction(offset, total))
        var written = offset
        response.body.byteStream().use { input ->
            FileOutputStream(part, append).use { out ->
                val buf = ByteArray(BUFFER)
                while (true) {
                    currentCoroutineContext().ensureActive()
                    val n = input.read(buf)
                    if (n < 0) break
                    written += n
                    // The cap is checked before writing, so the partial never grows past maxBytes.
                    if (written > maxBytes) {
                        // The stream is closed before discard deletes the file it is writing to.
                        out.close()
                        discard(sha256)
                        throw UpdateException(UiText.Res(R.string.core_update_too_large))
                    }
                    out.write(buf, 0, n)
                    md.update(buf, 0, n)
                    if (total != null) onProgress(ResumeLogic.fraction(written, total))
                }
                // Bytes are flushed to disk before a later rename can publish them as the final
                // file.
                out.fd.sync()
            }
        }
        // A body shorter than the known total is a retryable failure; the bytes received so far
        // stay for the next resume.
        if (total != null && written < total) {
            throw UpdateException(UiText.Res(R.string.core_update_download_failed), retryable = true)
        }
    }

    private fun writeValidator(sidecar: File, response: Response) {
        val lm = response.header("Last-Modified")?.trim()
        if (!lm.isNullOrEmpty()) {
            sidecar.writeText(lm)
        } else {
            sidecar.delete() // no validator → a partial of this artifact is never resumed.
        }
    }

    private fun hashInto(file: File, length: Long, md: MessageDigest) {
        var left = length
        FileInputStream(file).use { fin ->
            val buf = ByteArray(BUFFER)
            while (left > 0) {
                // Reads are limited to the bytes still needed, so exactly length bytes are hashed
                // even if the file is longer.
                val n = fin.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                // A partial shorter than its recorded length becomes an IOException, which
                // download reports as a retryable failure.
                if (n < 0) throw IOException("partial shorter than expected")
                md.update(buf, 0, n)
                left -= n
            }
        }
    }

    private fun hashFile(file: File, length: Long): String {
        val md = MessageDigest.getInstance("SHA-256")
        hashInto(file, length, md)
        return md.digest().toHex()
    }

    companion object {
        private const val BUFFER = 64 * 1024
    }
}
