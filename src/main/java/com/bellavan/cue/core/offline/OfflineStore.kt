package com.bellavan.cue.core.offline

import com.bellavan.cue.core.Deck
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * The offline deck store: keeps deck versions on disk ([OfflineStoreDisk]) as the server's
 * manifests describe them ([OfflineTransport]), under the rules of [OfflineStoreLogic] (admission
 * per account, the size cap and eviction, the metered-download gate, the sync scope), and serves
 * them to the WebView through [interceptor].
 *
 * A deck is kept when it is pinned ([setPinned]) or falls in the sync scope ([sync]); only the
 * entries of the current account (and public ones) are visible.
 */
class OfflineStore(
    private val disk: OfflineStoreDisk,
    private val transport: OfflineTransport,
    private val prefs: OfflinePrefs,
    private val connectivity: () -> Connectivity,
    private val now: () -> Instant = Instant::now,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /** One download or removal at a time. */
    private val work = Mutex()
    private val loadLock = Mutex()
    @Volatile private var loaded = false

    /** The stored entries, newest version of each deck last. */
    @Volatile private var entries: List<StoreEntry> = emptyList()
    @Volatile private var pinnedIds: Set<String> = prefs.pinned
    private val pending = ConcurrentHashMap<String, OfflineStoreLogic.Pending>()
    private val downloading = ConcurrentHashMap<String, Double>()
    private val removed = ConcurrentHashMap.newKeySet<String>()
    /** Decks whose last detail request failed: shown as the stored copy. */
    private val unverified = ConcurrentHashMap.newKeySet<String>()
    private val openTokens = ConcurrentHashMap<String, Long>()
    private val tokens = AtomicLong()

    private val _states = MutableStateFlow<Map<String, OfflineDeckState>>(emptyMap())
    val states: StateFlow<Map<String, OfflineDeckState>> = _states.asStateFlow()

    /** Serves the stored artifacts to the WebView. */
    val interceptor: ArtifactSchemeInterceptor = ArtifactSchemeInterceptor(disk)

    /** The signed-in account's digest; entries of other accounts are dropped when it changes. */
    @Volatile var accountDigest: String? = null
        set(value) {
            val changed = field != value
            field = value
            if (changed) scope.launch { dropForeign() }
        }

    val cap: Long get() = prefs.cap

    init {
        scope.launch { ensureLoaded() }
    }

    private suspend fun ensureLoaded() {
        if (loaded) return
        loadLock.withLock {
            if (loaded) return
            disk.prepare()
            refreshEntries()
            loaded = true
        }
    }

    private suspend fun refreshEntries() {
        entries = disk.entries().sortedBy { it.fetchedAt }
        publish()
    }

    /** The entries the current account may see. */
    private fun visible(): List<StoreEntry> {
        val digest = accountDigest
        return entries.filter { OfflineStoreLogic.entryBelongsToAccount(it.admission.principal, digest) }
    }

    private fun publish() {
        val online = connectivity().isOnline
        val ids = LinkedHashSet<String>()
        visible().forEach { ids += it.deckId }
        ids += downloading.keys
        ids += removed
        _states.value = ids.associateWith { id ->
            OfflineStoreLogic.state(
                entry = latest(id),
                pending = pending[id],
                online = online && id !in unverified,
                removed = id in removed,
                downloading = downloading[id],
            )
        }
    }

    private fun latest(deckId: String): StoreEntry? = visible().lastOrNull { it.deckId == deckId }

    /** The stored entry of [deckId] the viewer opens (its newest version), or null. */
    fun storedEntry(deckId: String): StoreEntry? {
        if (!loaded) runBlocking { ensureLoaded() }
        return latest(deckId)
    }

    /** The stored deck as a library row, for opening it without the network. */
    fun storedDeck(id: String): Deck? = storedEntry(id)?.let { entry ->
        Deck(
            id = entry.deckId,
            slug = "",
            title = entry.title,
            status = "published",
            kind = entry.kind,
            access = entry.access,
            languages = entry.languages,
        )
    }

    fun isPinned(deckId: String): Boolean = deckId in pinnedIds

    suspend fun usedBytes(): Long {
        ensureLoaded()
        return visible().sumOf { it.totalBytes }
    }

    /**
     * Pin (keep) or unpin the deck. A pin downloads the deck now and stays only when the copy
     * is stored, current or waiting for Wi-Fi; unpinning removes the copy.
     */
    suspend fun setPinned(deckId: String, pinned: Boolean): OfflineDownloadOutcome {
        ensureLoaded()
        if (!pinned) {
            setPin(deckId, false)
            work.withLock { removeDeck(deckId) }
            removed += deckId
            publish()
            return OfflineDownloadOutcome.UpToDate
        }
        setPin(deckId, true)
        removed -= deckId
        val outcome = download(deckId, "")
        // Set again: an account change handled while the download waited drops pins not yet stored.
        setPin(deckId, outcome in KEPT)
        publish()
        return outcome
    }

    private fun setPin(deckId: String, on: Boolean) {
        pinnedIds = if (on) pinnedIds + deckId else pinnedIds - deckId
        prefs.pinned = pinnedIds
    }

    /**
     * Bring the kept decks up to date: the pinned decks and the sync scope (every [owned] deck
     * plus the recently opened ones). Decks removed by hand in this run are left out.
     */
    suspend fun sync(owned: List<String>): Map<String, OfflineDownloadOutcome> {
        ensureLoaded()
        val recent = prefs.opens.map { it.key to it.value }
        val scopeIds = LinkedHashSet(pinnedIds).apply { addAll(OfflineStoreLogic.syncScope(owned, recent)) }
        val out = LinkedHashMap<String, OfflineDownloadOutcome>()
        for (id in scopeIds) {
            if (id in removed) continue
            out[id] = download(id, "")
            if (out[id] == OfflineDownloadOutcome.Unreachable && !connectivity().isOnline) break
        }
        return out
    }

    /**
     * The viewer's detail request for [deckId] finished: on success the stored copy is checked
     * against the server in the background; on failure it is shown as the offline copy.
     */
    suspend fun verify(deckId: String, requestSucceeded: Boolean) {
        ensureLoaded()
        if (requestSucceeded) {
            unverified -= deckId
            if (latest(deckId) != null) scope.launch { download(deckId, "") }
        } else {
            unverified += deckId
        }
        publish()
    }

    /** The deck was opened: remembered for the sync scope and shielded from eviction until
     *  [markClosedAsync] with the returned token. */
    suspend fun markOpened(deckId: String): Long {
        ensureLoaded()
        val token = tokens.incrementAndGet()
        openTokens[deckId] = token
        val at = now()
        prefs.opens = prefs.opens + (deckId to at)
        // A download may replace the entry meanwhile; then the open is kept in the prefs only.
        latest(deckId)?.let { runCatching { disk.update(it.copy(lastOpenedAt = OfflineTime.stamp(at))) } }
        refreshEntries()
        return token
    }

    /** The deck opened with [token] was closed; an update downloaded meanwhile takes over now. */
    fun markClosedAsync(deckId: String, token: Long) {
        if (!openTokens.remove(deckId, token)) return
        scope.launch {
            work.withLock {
                if (pending[deckId] == OfflineStoreLogic.Pending.Ready) {
                    val versions = disk.entries().filter { it.deckId == deckId }.sortedBy { it.fetchedAt }
                    versions.dropLast(1).forEach { disk.remove(deckId, it.versionId) }
                    pending.remove(deckId)
                }
                refreshEntries()
            }
        }
    }

    /** Lower or raise the cap; when lowered below use, the oldest unpinned decks are shed. */
    suspend fun setCap(cap: Long) {
        ensureLoaded()
        prefs.cap = cap
        work.withLock {
            OfflineStoreLogic.trimOrder(cap, candidates()).forEach { disk.remove(it) }
            refreshEntries()
        }
    }

    /** Remove every stored deck and every pin. */
    suspend fun removeAll() {
        ensureLoaded()
        work.withLock {
            removed += visible().map { it.deckId }
            disk.removeAll()
            pending.clear()
            pinnedIds = emptySet()
            prefs.pinned = emptySet()
            refreshEntries()
        }
    }

    /** The account signed out: its decks, pins and opens go; public decks stay. */
    suspend fun signedOut() {
        ensureLoaded()
        accountDigest = null
        dropForeign()
        prefs.opens = emptyMap()
    }

    private suspend fun dropForeign() {
        ensureLoaded()
        work.withLock {
            val digest = accountDigest
            val foreign = disk.entries().filterNot { OfflineStoreLogic.entryBelongsToAccount(it.admission.principal, digest) }
            foreign.forEach { disk.remove(it.deckId, it.versionId) }
            val kept = disk.entries().map { it.deckId }.toSet()
            pinnedIds = pinnedIds.filter { it in kept }.toSet()
            prefs.pinned = pinnedIds
            refreshEntries()
        }
    }

    private fun candidates(except: String? = null): List<OfflineStoreLogic.EvictionCandidate> =
        visible().groupBy { it.deckId }
            .filterKeys { it != except }
            .map { (id, versions) ->
                OfflineStoreLogic.EvictionCandidate(
                    deckId = id,
                    bytes = versions.sumOf { it.totalBytes },
                    pinned = id in pinnedIds,
                    lastOpenedAt = versions.last().lastOpenedInstant,
                    isOpen = openTokens.containsKey(id),
                )
            }

    private suspend fun removeDeck(deckId: String) {
        disk.remove(deckId)
        pending.remove(deckId)
        refreshEntries()
    }

    /**
     * Fetch the deck's manifest and store its version when it is new: admitted for the current
     * account, within the cap (evicting the oldest unpinned decks), allowed on this network.
     */
    private suspend fun download(deckId: String, query: String): OfflineDownloadOutcome = work.withLock {
        val conn = connectivity()
        if (!conn.isOnline) return@withLock OfflineDownloadOutcome.Unreachable
        val current = latest(deckId)
        val report = visible().let { all -> OfflineReport(all.map { it.deckId }.toSet().size, all.sumOf { it.totalBytes }, prefs.opens.size) }
        val manifest = when (val result = transport.manifest(deckId, query, report)) {
            is ManifestResult.Ok -> result.manifest
            // The server no longer offers the deck to this account: its copy goes.
            ManifestResult.Gone -> { removeDeck(deckId); return@withLock OfflineDownloadOutcome.Gone }
            ManifestResult.Denied -> { removeDeck(deckId); return@withLock OfflineDownloadOutcome.Denied }
            ManifestResult.Unreachable -> return@withLock OfflineDownloadOutcome.Unreachable
        }
        if (manifest.deckId != deckId) return@withLock OfflineDownloadOutcome.Failed
        val stamp = OfflineTime.stamp(now())
        if (current != null && current.versionId == manifest.versionId) {
            disk.update(current.copy(lastVerifiedAt = stamp))
            unverified -= deckId
            refreshEntries()
            return@withLock OfflineDownloadOutcome.UpToDate
        }
        val principal = OfflineStoreLogic.principalLabel(accountDigest, manifest.access)
            ?: return@withLock OfflineDownloadOutcome.Denied
        val total = manifest.totalBytes
        if (!OfflineStoreLogic.mayDownload(total, conn)) {
            if (current != null) pending[deckId] = OfflineStoreLogic.Pending.Available(total, waitsForWifi = true)
            publish()
            return@withLock OfflineDownloadOutcome.DeferredForWifi
        }
        val isOpen = openTokens.containsKey(deckId)
        // An open deck keeps its version until it closes, so it still counts; otherwise the
        // new version replaces it.
        val others = candidates(except = deckId) +
            listOfNotNull(current?.takeIf { isOpen }?.let {
                OfflineStoreLogic.EvictionCandidate(deckId, it.totalBytes, true, it.lastOpenedInstant, true)
            })
        when (val fit = OfflineStoreLogic.fits(prefs.cap, total, others)) {
            OfflineStoreLogic.FitDecision.OverCap -> return@withLock OfflineDownloadOutcome.OverCap
            is OfflineStoreLogic.FitDecision.Evict -> fit.deckIds.forEach { disk.remove(it) }
            OfflineStoreLogic.FitDecision.Ok -> Unit
        }
        val base = manifest.base.toHttpUrlOrNull()
        val sources = manifest.files.map { it to base?.resolve(it.path)?.toString() } + manifest.mediaFiles
        val attempt = UUID.randomUUID().toString().take(8)
        downloading[deckId] = 0.0
        publish()
        try {
            disk.beginPart(deckId, manifest.versionId, attempt)
            sources.forEachIndexed { i, (file, url) ->
                val data = transport.fetch(url ?: throw OfflineStoreException.Io("no url for ${file.path}"))
                disk.writePart(deckId, manifest.versionId, attempt, file.path, data)
                downloading[deckId] = (i + 1).toDouble() / sources.size
                publish()
            }
            disk.commit(
                StoreEntry(
                    deckId = deckId,
                    versionId = manifest.versionId,
                    kind = manifest.kind,
                    title = manifest.title,
                    languages = manifest.languages,
                    access = manifest.access,
                    files = sources.map { it.first },
                    fetchedAt = stamp,
                    lastVerifiedAt = stamp,
                    lastOpenedAt = current?.lastOpenedAt,
                    admission = StoreAdmission(principal),
                ),
                attempt,
            )
        } catch (e: CancellationException) {
            disk.discardPart(deckId, manifest.versionId, attempt)
            throw e
        } catch (_: Exception) {
            disk.discardPart(deckId, manifest.versionId, attempt)
            return@withLock OfflineDownloadOutcome.Failed
        } finally {
            downloading.remove(deckId)
        }
        // The previous version goes now, or when the open deck closes.
        if (current != null) {
            if (isOpen) pending[deckId] = OfflineStoreLogic.Pending.Ready
            else disk.remove(deckId, current.versionId).also { pending.remove(deckId) }
        } else {
            pending.remove(deckId)
        }
        removed -= deckId
        unverified -= deckId
        refreshEntries()
        OfflineDownloadOutcome.Stored
    }

    private companion object {
        val KEPT = setOf(
            OfflineDownloadOutcome.Stored,
            OfflineDownloadOutcome.UpToDate,
            OfflineDownloadOutcome.DeferredForWifi,
        )
    }
}
