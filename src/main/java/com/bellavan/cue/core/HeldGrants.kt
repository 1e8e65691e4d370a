package com.bellavan.cue.core

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Owns the playback surface's per-deck [ArtifactRemint] loops and the held grants they share
 * through one [HeldGrantStore]. Each deck gets its own loop, created on first touch.
 */
class HeldGrants(
    private val api: CueApi,
    private val store: HeldGrantStore,
    private val account: () -> String?,
    private val nowMs: () -> Long = System::currentTimeMillis,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
) {
    /**
     * Per-deck loops in access order, so re-selecting a deck stays warm. Bounded by [MAX_LOOPS]
     * through [trim].
     */
    private val remints = LinkedHashMap<String, ArtifactRemint>(16, 0.75f, true)

    /** Decks a live play holds a claim on, mapped to that deck's claim count. Eviction never
     *  picks one of these. */
    private val inUse = HashMap<String, Int>()

    /**
     * The generation and version each deck's loop was seeded with for a held grant; [persist]
     * only stores refreshes of that seed.
     */
    private val heldSeeds = HashMap<String, HeldSeed>()

    val loopCount: Int get() = remints.size

    private data class HeldSeed(val generation: Int, val versionId: String)

    /** What the orchestration resolved to hand a player, and which doorway produced it. */
    data class Resolved(val url: HttpUrl, val source: LatencyTimeline.Source)

    /** The deck's loop, creating and wiring it on first touch. The first loop created records
     *  the account the loops run under. */
    fun remint(deckId: String): ArtifactRemint = remints[deckId] ?: run {
        /**
         * An empty map means no loop is live, so the account is taken now; later loops must run
         * under it or be flushed by adoptAccount.
         */
        if (remints.isEmpty()) loopsAccount = account()
        ArtifactRemint(api, nowMs, dispatcher).also { r ->
            r.onRefreshed = { context, result -> persist(deckId, r, context, result) }
            remints[deckId] = r
            // Trimming right after insertion keeps the map at the bound. A deck claimed through
            // acquire is counted before this point, so its new loop is never the victim.
            trim()
        }
    }

    /** Claim [deckId]'s loop for a play and shield it from eviction until released. */
    fun acquire(deckId: String): ArtifactRemint {
        // The claim is counted before the loop is created, so the trim inside remint cannot evict
        // the loop being handed out.
        inUse[deckId] = (inUse[deckId] ?: 0) + 1
        return remint(deckId)
    }

    /** Drop one claim taken by [acquire]. */
    fun release(deckId: String) {
        val n = inUse[deckId] ?: return
        // A count reaching zero drops the entry, so eviction checks never see a zero stored count.
        if (n <= 1) inUse.remove(deckId) else inUse[deckId] = n - 1
        // Releasing may unshield a deck that kept the map over the bound, so trim again now.
        trim()
    }

    /** Keep at most [MAX_LOOPS] per-deck loops, evicting least-recently-used decks no play holds.
     *  A dropped deck's held grant stays in the store. Decks a play still holds are skipped, so
     *  the bound is soft by the number of concurrent plays. */
    private fun trim() {
        if (remints.size <= MAX_LOOPS) return
        // The keys are copied into a list before removal, so the access-ordered map is not
        // modified while being iterated. Oldest access comes first.
        val victims = remints.keys.filter { (inUse[it] ?: 0) == 0 }.iterator()
        while (remints.size > MAX_LOOPS && victims.hasNext()) {
            val deckId = victims.next()
            remints.remove(deckId)?.close()
            // The seed goes with the loop, so a late refresh from the closed loop finds no seed
            // and is not persisted.
            heldSeeds.remove(deckId)
        }
    }

    /** Stop and drop every loop. */
    private fun dropLoops() {
        // Loops a play still holds are not closed, only forgotten.
        remints.forEach { (deckId, r) -> if ((inUse[deckId] ?: 0) == 0) r.close() }
        remints.clear()
        heldSeeds.clear()
        // Claims are cleared too, so a later release of a forgotten deck finds nothing and
        // returns.
        inUse.clear()
    }

    /** Most loops kept alive at once. */
    private companion object { const val MAX_LOOPS = 32 }

    /** The account the live loops were started under. Entering as a different account flushes
     *  them. */
    private var loopsAccount: String? = null

    /**
     * Seed the deck's loop from its detail and settle which URL to play: reuse the held grant,
     * refresh it, or hold the freshly published URL. Returns null when the detail carries no
     * artifact URL.
     */
    suspend fun resolve(deckId: String, detail: DeckDetail, fetchedAtMs: Long): Resolved? {
        val runtime = detail.latestArtifactUrl ?: run {
            store.forget(deckId); heldSeeds.remove(deckId); return null
        }
        val versionId = detail.versions.lastOrNull()?.id
        val account = account()
        val r = remint(deckId)
        // Nothing is held for an unversioned URL, a signed-out session, or a URL that is not
        // of the latest version.
        if (versionId == null || account.isNullOrEmpty() || HeldGrantPolicy.versionOf(runtime, deckId) != versionId) {
            store.forget(deckId)
            r.seed(deckId, runtime, ArtifactRemintMode.Published, fetchedAtMs)
            heldSeeds.remove(deckId)
            return Resolved(runtime, LatencyTimeline.Source.Network)
        }
        // A grant that is still honoured is touched first. The store is then read again, so the
        // verdict sees the touched grant.
        store.get(deckId)?.let { held ->
            if (held.account == account && HeldGrantPolicy.honoured(held, runtime, versionId, fetchedAtMs)) {
                store.touch(deckId, held.url, fetchedAtMs)
            }
        }
        // `verdict` enforces the tenant and deck binding.
        store.get(deckId)?.let { held ->
            val heldUrl = held.url.toHttpUrlOrNull()
            val verdict = HeldGrantPolicy.verdict(
                held, deckId, versionId, account, runtime.host, nowMs(),
                runtime.scheme,
            )
            if (heldUrl != null && verdict != HeldGrantPolicy.Verdict.Drop) {
                // The loop is seeded with the grant's last extension time rather than the fetch
                // time, so its timing follows the grant's real age.
                r.seed(deckId, heldUrl, ArtifactRemintMode.Published, held.lastExtendedAtMs)
                // This generation is recorded after seeding, so persist only stores refreshes of
                // this seed.
                heldSeeds[deckId] = HeldSeed(r.generation, versionId)
                if (verdict == HeldGrantPolicy.Verdict.Reuse) return Resolved(heldUrl, LatencyTimeline.Source.Held)
                // A failed refresh drops the held grant and falls back to the published URL below.
                when (val outcome = r.refresh()) {
                    is ArtifactRefresh.Extended -> return Resolved(heldUrl, LatencyTimeline.Source.Held)
                    is ArtifactRefresh.Swapped -> return Resolved(outcome.url, LatencyTimeline.Source.Network)
                    // Execution falls through to re-seed the loop with the published URL.
                    ArtifactRefresh.Failed -> store.forget(deckId)
                }
            } else {
                store.forget(deckId)
            }
        }
        // Hold the freshly published URL as this deck's grant.
        r.seed(deckId, runtime, ArtifactRemintMode.Published, fetchedAtMs); heldSeeds[deckId] = HeldSeed(r.generation, versionId)
        store.put(HeldGrant(deckId, versionId, runtime.toString(), fetchedAtMs, fetchedAtMs, account))
        return Resolved(runtime, LatencyTimeline.Source.Network)
    }

    /**
     * The held grant's token for [deckId], if [HeldGrantPolicy] allows offering it to the current
     * account now.
     */
    fun heldToken(deckId: String): String? {
        val held = store.get(deckId) ?: return null
        return HeldGrantPolicy.offerableToken(held, account(), nowMs())
    }

    /**
     * The media server refused [url] for this deck. Drop the held grant only if it is still
     * that URL.
     */
    fun rejected(deckId: String, url: HttpUrl?) {
        val u = url?.toString() ?: return
        // Drop only on a match, so a newer grant stored since that play is kept.
        store.forgetIf(deckId, u)
    }

    /** Stop and clear everything this user could replay or keep playing under. */
    fun signedOut() {
        // Clearing the account lets the next loop created record whoever signs in next.
        dropLoops(); loopsAccount = null; store.clear()
    }

    /**
     * Keep only the held grants of [digest], and flush the warm loops if they were started
     * under another account.
     */
    fun adoptAccount(digest: String) {
        store.retainAccount(digest)
        dropLoopsIfAccountChanged(digest)
    }

    /** Flush the warm loops iff the account they were minted under is no longer [digest]. */
    private fun dropLoopsIfAccountChanged(digest: String) {
        if (remints.isNotEmpty() && loopsAccount != digest) dropLoops()
        // With no live loops, the new digest becomes the loops' account.
        if (remints.isEmpty()) loopsAccount = digest
    }

    /**
     * Store what a deck's loop refreshed, only for the current seed of the loop still serving
     * that deck and only under the account the loops run under.
     */
    private fun persist(deckId: String, remint: ArtifactRemint, context: ArtifactRemint.RefreshContext, result: ArtifactRefresh) {
        if (remints[deckId] !== remint) return
        val mine = heldSeeds[deckId] ?: return
        if (mine.generation != context.generation || context.mode != ArtifactRemintMode.Published) return
        val account = account()
        // Refreshes are not stored when signed out or under another account than the loops were
        // started with.
        if (account.isNullOrEmpty() || account != loopsAccount) return
        when (result) {
            is ArtifactRefresh.Extended -> {
                // Without a presented URL there is nothing to touch.
                val presented = context.presented ?: return
                store.touch(deckId, presented.toString(), nowMs())
            }
            is ArtifactRefresh.Swapped -> if (HeldGrantPolicy.versionOf(result.url, deckId) == mine.versionId) {
                val now = nowMs()
                store.put(HeldGrant(deckId, mine.versionId, result.url.toString(), now, now, account))
            } else {
                // A swap to another version means the held grant is stale.
                store.forget(deckId)
            }
            // A failure leaves the store as is; resolve handles failed refreshes itself.
            ArtifactRefresh.Failed -> Unit
        }
    }
}
