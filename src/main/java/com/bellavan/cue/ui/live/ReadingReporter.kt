/*
 * Each update or join stores the language and, when a token exists, replaces any running send job
 * with a new coroutine. A generation counter lets an old job see that it was superseded or stopped
 * and exit without writing acked or requested. The requested and acked keys suppress repeats of a
 * pair that is pending or already confirmed.
 */
package com.bellavan.cue.ui.live

import com.bellavan.cue.core.CueApiException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Reports the reading language with retry: acknowledgement of the exact
 * (token, language) pair, supersession by a newer desired state, and
 * caller-controlled disposal. The transport and delay are injected.
 */
internal class ReadingReporter(
    private val scope: CoroutineScope,
    private val token: () -> String?,
    private val send: suspend (String?) -> Unit,
    private val sleep: suspend (Long) -> Unit = { delay(it) },
) {
    private data class Key(val token: String, val lang: String?)

    var lang: String? = null
        private set
    private var job: Job? = null
    private var generation = 0
    private var requested: Key? = null
    private var acked: Key? = null

    fun update(lang: String?) {
        this.lang = lang
        request(force = false)
    }

    // Forced, so a join resends even a pair that was acknowledged earlier.
    fun onJoined(lang: String?) {
        this.lang = lang
        request(force = true)
    }

    fun stop() {
        generation++
        requested = null
        job?.cancel()
        job = null
    }

    internal val activeJob: Job? get() = job

    private fun request(force: Boolean) {
        // With no token nothing is sent or recorded, and a later update or join tries again.
        val accessToken = token() ?: return
        val desired = Key(accessToken, lang)
        if (!force && (acked == desired || requested == desired)) return
        requested = desired
        val mine = ++generation
        job?.cancel()
        job = scope.launch {
            for (attempt in 0..ReadingReportPolicy.MAX_RETRIES) {
                if (mine != generation) return@launch
                // The token and language are reread on each attempt, so a retry sends the newest
                // language, and the acknowledgement records what was really sent.
                val activeToken = token() ?: return@launch
                val activeLang = lang
                val status: Int = try {
                    send(activeLang)
                    200
                } catch (error: CancellationException) {
                    throw error
                } catch (error: CueApiException) {
                    error.status
                } catch (_: Exception) {
                    // No status code means a transport failure.
                    -1
                }
                // A newer request or stop may have happened while send was suspended.
                if (mine != generation) return@launch
                if (status in 200..299) {
                    acked = Key(activeToken, activeLang)
                    return@launch
                }
                // With MAX_RETRIES 5 there are at most six sends, and clearing requested lets an
                // identical later update try again.
                if (!ReadingReportPolicy.retryable(status) || attempt >= ReadingReportPolicy.MAX_RETRIES) {
                    requested = null
                    return@launch
                }
                sleep(ReadingReportPolicy.delayMs(attempt))
            }
        }
    }
}
