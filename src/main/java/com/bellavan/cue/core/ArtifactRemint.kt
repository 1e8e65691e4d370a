package com.bellavan.cue.core

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Re-mints a signed artifact URL before it goes stale. Two refresh semantics are kept distinct:
 *  - A Published / Viewer deck **extends** the presented URL's grant; on success only the
 *    freshness clock advances, unless the server hands back a new URL to swap to.
 *  - A DraftPreview deck **swaps** to a freshly fetched preview URL.
 *
 * Owns a [CoroutineScope] on the given dispatcher (main immediate by default) and takes the shared `CueApi`.
 */
class ArtifactRemint(
    private val api: CueApi,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
    dispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
) {
    /**
     * What a refresh was started with: the [generation] at launch plus the mode and URL then presented.
     * Comparing [generation] against the current one makes stale background results detectable.
     */
    data class RefreshContext(
        val generation: Int,
        val mode: ArtifactRemintMode,
        val presented: HttpUrl?,
    )

    private var deckId: String = ""

    var url: HttpUrl? = null
        private set

    var mode: ArtifactRemintMode = ArtifactRemintMode.Published
        private set

    /** Wall-clock ms the current URL was minted/extended, for staleness checks. */
    private var mintedAtMs: Long = Long.MIN_VALUE / 4

    val refreshedAtMs: Long
        get() = mintedAtMs

    /**
     * Presentation generation, bumped by every seed and close; a refresh whose generation no longer
     * matches is discarded without touching state.
     */
    var generation: Int = 0
        private set

    /** At most one re-mint in flight; concurrent readers await the same result. */
    private var inFlight: CompletableDeferred<ArtifactRefresh>? = null

    /** Generation the in-flight re-mint was started under, or -1 when none is running. */
    private var inFlightGeneration: Int = -1

    /** Bound to [dispatcher] so state mutation and callbacks are serialized. */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + dispatcher)

    /**
     * Hook invoked on the same scope once a still-current refresh has been applied, with the context it
     * was started under and its result. Exceptions it throws are swallowed.
     */
    var onRefreshed: ((RefreshContext, ArtifactRefresh) -> Unit)? = null

    /**
     * Point re-mint at a freshly presented deck. [refreshedAtMs] defaults to now; an engine that has
     * recorded a real presentation time supplies it so staleness is measured from that moment.
     */
    fun seed(
        deckId: String,
        url: HttpUrl,
        mode: ArtifactRemintMode = ArtifactRemintMode.Published,
        refreshedAtMs: Long = nowMs(),
    ) {
        this.deckId = deckId
        this.url = url
        this.mode = mode
        this.mintedAtMs = refreshedAtMs
        // Any refresh launched for the previous deck now fails the generation check and is
        // discarded.
        generation += 1
    }

    /** Whether the seeded URL is due for a refresh (see [ArtifactRemintLogic.isStale]). */
    fun isStale(): Boolean {
        // An unsigned Published or Viewer URL has no grant to renew, so it never counts as stale.
        if (mode !is ArtifactRemintMode.DraftPreview && !ArtifactRemintLogic.isSigned(url)) return false
        return ArtifactRemintLogic.isStale(mintedAtMs, nowMs())
    }

    /** Re-mint only if stale, then hand back the live coordinator URL. */
    suspend fun freshUrl(): HttpUrl? {
        if (!isStale()) return url
        refresh()
        return url
    }

    /**
     * Re-mint now. Never throws — transport/contract failure collapses to [ArtifactRefresh.Failed].
     * A result is applied and reported via [onRefreshed] only while its generation is still current.
     */
    suspend fun refresh(): ArtifactRefresh {
        // Join a running re-mint only if it was started under the current generation; one from an
        // older seed is left to finish unapplied, and a new request starts.
        inFlight?.takeIf { inFlightGeneration == generation }?.let { return it.await() }
        // Before any seed there is no deck to re-mint, so no request is made.
        if (deckId.isEmpty()) return ArtifactRefresh.Failed

        // Mode and URL are captured now, so a seed during the request cannot change what is sent.
        val context = RefreshContext(generation, mode, url)
        val deferred = CompletableDeferred<ArtifactRefresh>()
        inFlight = deferred
        inFlightGeneration = context.generation
        scope.launch {
            var result = try {
                performRefresh(context.mode, context.presented)
            } catch (e: Exception) {
                ArtifactRefresh.Failed
            }
            // A seed or close since launch makes this result stale: it reports Failed and changes nothing.
            val current = context.generation == generation
            // A stale result is reported as Failed to awaiters, and the hook is not called for it.
            if (!current) result = ArtifactRefresh.Failed
            if (current) when (result) {
                is ArtifactRefresh.Extended -> {
                    // The URL is unchanged; only its freshness clock advances.
                    mintedAtMs = nowMs()
                }
                is ArtifactRefresh.Swapped -> {
                    url = result.url
                    mintedAtMs = nowMs()
                }
                ArtifactRefresh.Failed -> Unit
            }
            // Clear the slot only if it still holds this refresh; a newer refresh started after a
            // seed may already own it.
            if (inFlight === deferred) {
                inFlight = null
                inFlightGeneration = -1
            }
            if (current) {
                try {
                    onRefreshed?.invoke(context, result)
                } catch (e: Exception) {
                }
            }
            // Completing last means awaiters resume after the URL and clock are updated and the
            // hook has run, so freshUrl reads the new value.
            deferred.complete(result)
        }.invokeOnCompletion {
            // A launch that never ran, because the scope was already cancelled, still releases awaiters.
            deferred.complete(ArtifactRefresh.Failed)
        }
        return deferred.await()
    }

    /** Stop tracking and make any running refresh unable to touch state. */
    fun close() {
        onRefreshed = null
        // Bumped before cancelling, so a refresh body that still runs finds its generation stale
        // and changes nothing.
        generation += 1
        scope.cancel()
        // The cancelled scope will never complete a pending deferred, so it is completed here to
        // keep awaiters from hanging.
        inFlight?.complete(ArtifactRefresh.Failed)
        inFlight = null
        inFlightGeneration = -1
    }

    // region IO

    private suspend fun performRefresh(mode: ArtifactRemintMode, presentedUrl: HttpUrl?): ArtifactRefresh = when (mode) {
        ArtifactRemintMode.DraftPreview -> {
            val response = api.getText(
                "/api/decks/$deckId/preview",
                CueApi.Timeouts.Patient,
            ).let { text ->
                withContext(Dispatchers.IO) {
                    try {
                        api.json.decodeFromString<PreviewResponse>(text)
                    } catch (error: Exception) {
                        // The HTTP call succeeded but the body could not be parsed; refresh turns
                        // this into Failed.
                        throw CueApiException(200, null, null, "Could not read the server response. " + error.message)
                    }
                }
            }
            // A missing or unparseable preview URL yields Failed, leaving the current URL in
            // place.
            val fresh = response.previewUrl?.toHttpUrlOrNull()
            if (fresh != null) ArtifactRefresh.Swapped(fresh) else ArtifactRefresh.Failed
        }
        ArtifactRemintMode.Published, is ArtifactRemintMode.Viewer -> {
            val grantToken = ArtifactRemintLogic.grantToken(presentedUrl)
            // Only a Viewer carries credentials; for Published the path gets no query.
            val query = (mode as? ArtifactRemintMode.Viewer)?.credentials?.query ?: ""
            val response = api.postText(
                "/api/decks/$deckId/artifact-url$query",
                api.json.encodeToString(ArtifactUrlExtendBody(grantToken)),
                CueApi.Timeouts.Patient,
            ).let { text ->
                withContext(Dispatchers.IO) {
                    try {
                        api.json.decodeFromString<ArtifactUrlResponse>(text)
                    } catch (error: Exception) {
                        throw CueApiException(200, null, null, "Could not read the server response. " + error.message)
                    }
                }
            }
            when {
                // An extension wins over any returned URL; only without one does a new URL cause a
                // swap.
                response.extended -> ArtifactRefresh.Extended
                else -> response.url?.toHttpUrlOrNull()?.let { ArtifactRefresh.Swapped(it) } ?: ArtifactRefresh.Failed
            }
        }
    }

    // endregion
}
