package com.bellavan.cue.core.offline

import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Instant

/**
 * The pure logic of the offline artifact store. Everything here is plain and deterministic,
 * so it is unit-tested without the Android runtime.
 *
 * Origin contract: one isolated origin per `(deck, version)`; bundle assets resolve ONLY
 * from inside that directory (no `..`, no absolute paths); the manifest is never surfaced
 * as an asset; navigation stays inside the opened origin.
 */
object OfflineStoreLogic {

    const val CONTRACT_SCHEME = "cue-artifact"
    const val STORE_HOST_SUFFIX = "cue-artifact.localhost"

    /** Manifest-relative media directory — the contract's reserved prefix for localized media. */
    const val MEDIA_PREFIX = "_cue-media/"

    /** Android-only CSP tail admitting media from the store origin; `{origin}` is substituted. */
    const val CSP_ANDROID_SUFFIX = "; media-src 'self' {origin}"

    /** Default store cap (1 GB). */
    const val DEFAULT_CAP_BYTES = 1_000_000_000L

    /** The fixed cap choice set, ascending. The default above (1 GB) is one of them.
     * When the user lowers the cap below current usage, [trimOrder] sheds the oldest-opened,
     * unpinned, non-open decks. */
    val CAP_CHOICES: List<Long> =
        listOf(
            500_000_000L,
            1_000_000_000L,
            2_000_000_000L,
            4_000_000_000L,
        )

    /**
     * Wifi-free tiny-update ceiling: an update payload under this may download on metered
     * networks; larger payloads download only on unmetered connectivity.
     */
    const val WIFI_FREE_CEILING = 5_000_000L

    /** Opened decks the bounded sync scope always covers (recency window). */
    const val RECENT_OPENS_KEPT = 10

    /** Explicit, host-local principal prefix for decks owned by a signed-in account. */
    const val ACCOUNT_PRINCIPAL_PREFIX: String = "user:"

    /**
     * MIME type by asset extension — the subset the artifact renderer emits. Unknown →
     * octet-stream (the browser refuses to execute scripts served as octet-stream, which is
     * the safe default).
     */
    val CONTENT_TYPES: Map<String, String> =
        mapOf(
            "html" to "text/html; charset=utf-8",
            "js" to "text/javascript; charset=utf-8",
            "css" to "text/css; charset=utf-8",
            "json" to "application/json; charset=utf-8",
            "svg" to "image/svg+xml",
            "png" to "image/png",
            "jpg" to "image/jpeg",
            "jpeg" to "image/jpeg",
            "webp" to "image/webp",
            "gif" to "image/gif",
            "woff2" to "font/woff2",
            "mp4" to "video/mp4",
        )

    /** Characters that would break out of a single host label. */
    private val ILLEGAL_LABEL_CHARS =
        charArrayOf('.', '/', ':', '?', '#', '@', '\\', '%', '[', ']', '"', '\'', '<', '>')

    fun contentType(path: String): String {
        val dot = path.lastIndexOf('.')
        // Names with no dot or a trailing dot get octet-stream. Because the last dot is used,
        // "dir.v2/file" gives the extension "v2/file" and also falls back to octet-stream.
        if (dot < 0 || dot == path.length - 1) return "application/octet-stream"
        // Lowercasing maps ".PNG" the same as ".png".
        return CONTENT_TYPES[path.substring(dot + 1).lowercase()] ?: "application/octet-stream"
    }

    /**
     * Per-asset `Content-Security-Policy` value. `connect-src 'none'` denies script
     * XHR/fetch at the engine; scripts, images, styles, fonts and media are admitted only
     * from the store itself and [origin].
     */
    fun csp(origin: String): String =
        "default-src 'none'; script-src 'self' $origin; img-src 'self' $origin data:; " +
            "style-src 'self' $origin 'unsafe-inline'; font-src 'self' $origin data:; " +
            "connect-src 'none'" + CSP_ANDROID_SUFFIX.replace("{origin}", origin)

    /** `media/<algo>/<hex>` → manifest relative path `_cue-media/media/<algo>/<hex>`;
     * null for anything outside the media namespace. */
    fun mediaPath(key: String): String? {
        if (!key.startsWith("media/")) return null
        val path = MEDIA_PREFIX + key
        // The key must resolve to itself. A key with percent escapes, dot segments or empty
        // segments decodes differently or is refused, and then yields null.
        return if (resolvePath(path) == path) path else null
    }

    /** Reverse of [mediaPath]; null for paths outside the reserved media prefix. */
    fun mediaKeyOf(path: String): String? = path.removePrefix(MEDIA_PREFIX)
        .takeIf { path.startsWith(MEDIA_PREFIX) && it.startsWith("media/") }

    /**
     * Per-(deck, version) isolated host: `{version}.{deck}.cue-artifact.localhost`.
     * Null when either segment is not a safe host label (printable ASCII without whitespace
     * or URL-delimiting characters) — so a malformed id never mints a host that escapes the
     * contract.
     */
    fun storeHost(deckId: String, versionId: String): String? {
        if (!isHostLabel(deckId) || !isHostLabel(versionId)) return null
        // Ids are lowercased, so parseHost gives back lowercased ids and a mixed-case id does not
        // round-trip exactly.
        return "${versionId.lowercase()}.${deckId.lowercase()}.$STORE_HOST_SUFFIX"
    }

    /**
     * '.' is an illegal label character, so neither id can contain a dot. That is what lets
     * parseHost split the version from the deck at the first dot. 63 is the DNS label length
     * limit.
     */
    private fun isHostLabel(value: String): Boolean =
        value.isNotEmpty() &&
            value.length <= 63 &&
            value.none { it.isWhitespace() || it < '!' || it > '~' || it in ILLEGAL_LABEL_CHARS }

    fun storeOrigin(deckId: String, versionId: String): String? =
        storeHost(deckId, versionId)?.let { "https://$it" }

    fun entryUrl(deckId: String, versionId: String): String? =
        storeOrigin(deckId, versionId)?.let { "$it/index.html" }

    /**
     * The leading dot is required, so the bare suffix "cue-artifact.localhost" is not a store
     * host.
     */
    fun isStoreHost(host: String): Boolean = host.lowercase().endsWith(".$STORE_HOST_SUFFIX")

    /**
     * Reverse of [storeHost]: `{version}.{deck}.cue-artifact.localhost` → `(deckId, versionId)`.
     * Null when the host is not the contract suffix or lacks exactly a `{version}.{deck}`
     * pair. Lowercases — hosts are case-insensitive, so inverse-of-lowercased-mint is the
     * correct mapping.
     */
    fun parseHost(host: String): Pair<String, String>? {
        val lowered = host.lowercase()
        if (!lowered.endsWith(".$STORE_HOST_SUFFIX")) return null
        // Drops the suffix and its leading dot: "v1.deck.cue-artifact.localhost" becomes
        // "v1.deck".
        val labels = lowered.dropLast(STORE_HOST_SUFFIX.length + 1)
        val dot = labels.indexOf('.')
        // dot == 0 means an empty version label, and a dot at the end means an empty deck label.
        // Both are rejected.
        if (dot <= 0 || dot == labels.length - 1) return null
        val versionId = labels.substring(0, dot)
        val deckId = labels.substring(dot + 1)
        // the minter never emits multi-label deck ids
        if (deckId.isEmpty() || deckId.contains('.')) return null
        return deckId to versionId
    }

    /**
     * Resolve an incoming asset path to a manifest-relative entry path, or null to refuse.
     * The path resolves ONLY inside the `(deck, version)` directory: the decoded segment list
     * must contain no empty, `.` or `..` segment, and backslash or NUL is refused; the
     * manifest is never an asset. Empty → the bundle entry `index.html`. Query/fragment must
     * already be stripped.
     */
    fun resolvePath(path: String): String? {
        val withoutSlash = if (path.startsWith("/")) path.substring(1) else path
        val decoded = try {
            // URLDecoder uses form encoding and would turn a literal '+' into a space, so '+' is
            // escaped first to stay '+' in the path ("a+b.png" stays "a+b.png"). A malformed
            // escape such as "%zz" throws and the path is refused.
            URLDecoder.decode(withoutSlash.replace("+", "%2B"), "UTF-8")
        } catch (_: Exception) {
            return null
        }
        if (decoded.isEmpty()) return "index.html"
        // A decoded backslash or NUL is never a legal safe-path character — refusing it closes
        // the `%5C` backslash bypass and `%00` truncation before the segment walk below.
        if (decoded.any { it == '\\' || it == '\u0000' }) return null
        val segments = decoded.split("/")
        for (segment in segments) {
            // Splitting "a//b" or "dir/" yields an empty segment, so doubled and trailing slashes
            // are refused along with dot segments.
            if (segment.isEmpty() || segment == "." || segment == "..") return null
        }
        val joined = segments.joinToString("/")
        // The manifest is handler-internal and never served as an asset.
        if (joined == "store.json") return null
        return joined
    }

    /** Path part of [url] (after the authority, before query/fragment); empty when there is none. */
    fun pathOfUrl(url: String): String {
        val schemeEnd = url.indexOf("://")
        val afterScheme = if (schemeEnd >= 0) url.substring(schemeEnd + 3) else url
        val cut = afterScheme.indexOfFirst { it == '?' || it == '#' }
        val beforeQuery = if (cut >= 0) afterScheme.substring(0, cut) else afterScheme
        val slash = beforeQuery.indexOf('/')
        if (slash < 0) return ""
        // The result keeps its leading slash, which resolvePath strips.
        return beforeQuery.substring(slash)
    }

    /** Host of [url], without user info and port. */
    fun hostOfUrl(url: String): String {
        val schemeEnd = url.indexOf("://")
        val afterScheme = if (schemeEnd >= 0) url.substring(schemeEnd + 3) else url
        val cut = afterScheme.indexOfFirst { it == '/' || it == '\\' || it == '?' || it == '#' }
        val authority = if (cut >= 0) afterScheme.substring(0, cut) else afterScheme
        // Userinfo is dropped at the last '@' and the port at the first ':' after it.
        return authority.substringAfterLast('@').substringBefore(':')
    }

    /** Lowercased scheme of [url]; empty when absent or not a valid scheme. */
    fun schemeOfUrl(url: String): String {
        val schemeEnd = url.indexOf("://")
        // schemeEnd == 0 means "://x", an empty scheme.
        if (schemeEnd <= 0) return ""
        val scheme = url.substring(0, schemeEnd).lowercase()
        for (c in scheme) {
            if (!c.isLetterOrDigit() && c != '+' && c != '-' && c != '.') return ""
        }
        return scheme
    }

    /**
     * `scheme://host[:port]` of [url], with the port omitted when it is the scheme's default.
     * Null when the scheme or host is missing, or the port is not a number.
     */
    fun originOfUrl(url: String): String? {
        val scheme = schemeOfUrl(url)
        if (scheme.isEmpty()) return null
        val host = hostOfUrl(url).lowercase()
        if (host.isEmpty()) return null
        var authority = url.substring(url.indexOf("://") + 3)
        val cut = authority.indexOfFirst { it == '/' || it == '?' || it == '#' }
        if (cut >= 0) authority = authority.substring(0, cut)
        val port = authority.substringAfterLast('@').substringAfter(':', "")
        val portNumber = port.toIntOrNull()
        val defaultPort = when (scheme) {
            "https" -> 443
            "http" -> 80
            else -> -1
        }
        // A non-numeric port such as "h:abc" makes the whole origin null rather than dropping the
        // port.
        if (port.isNotEmpty() && portNumber == null) return null
        return if (portNumber != null && portNumber != defaultPort) {
            "$scheme://$host:$portNumber"
        } else {
            "$scheme://$host"
        }
    }

    /**
     * Main-frame navigation policy: inside a store page, only same-origin targets are allowed;
     * outside one, store hosts are never a navigation target. Sub-frames are not restricted here.
     */
    fun navigationAllowed(loadedUrl: String?, targetUrl: String, isMainFrame: Boolean): Boolean {
        if (!isMainFrame) return true
        val targetIsStore = isStoreHost(hostOfUrl(targetUrl))
        if (loadedUrl != null && isStoreHost(hostOfUrl(loadedUrl))) {
            // Navigation is denied when either origin cannot be parsed, so an odd URL never passes
            // the same-origin check.
            val loadedOrigin = originOfUrl(loadedUrl) ?: return false
            val targetOrigin = originOfUrl(targetUrl) ?: return false
            return targetOrigin == loadedOrigin
        }
        // A null loadedUrl counts as being outside a store page, so any non-store target is
        // allowed.
        return !targetIsStore
    }

    /**
     * Keep-current eviction: unpinned decks are evictable oldest-open first.
     * The open deck and pinned decks are excluded; never-opened decks evict before any
     * opened one, ties broken by deck id for determinism.
     */
    data class EvictionCandidate(
        val deckId: String,
        val bytes: Long,
        val pinned: Boolean,
        val lastOpenedAt: Instant?,
        val isOpen: Boolean = false,
    )

    /**
     * false sorts before true, so never-opened decks come first. For those, EPOCH only serves as
     * an equal key, so the deck id decides.
     */
    fun evictionOrder(candidates: List<EvictionCandidate>): List<String> =
        candidates
            .filter { !it.pinned && !it.isOpen }
            .sortedWith(
                compareBy<EvictionCandidate> { it.lastOpenedAt != null }
                    .thenBy { it.lastOpenedAt ?: Instant.EPOCH }
                    .thenBy { it.deckId },
            )
            .map { it.deckId }

    sealed interface FitDecision {
        data object Ok : FitDecision
        data class Evict(val deckIds: List<String>) : FitDecision
        data object OverCap : FitDecision
    }

    /**
     * Does [incoming] fit under [cap] once [replacing] bytes are freed? Returns the minimal
     * oldest-first eviction prefix, or [FitDecision.OverCap] when even full eviction of
     * unpinned, non-open decks cannot make room.
     */
    fun fits(cap: Long, incoming: Long, candidates: List<EvictionCandidate>, replacing: Long = 0): FitDecision {
        // Pinned and open decks stay counted in firm and are never subtracted. When they plus
        // incoming exceed the cap, the result is OverCap. Example: cap 1000, unpinned decks of 600
        // (older) and 300, incoming 400. Then 900 + 400 > 1000, and evicting the 600 leaves 300 +
        // 400 = 700, so the result is Evict([older]).
        var firm = candidates.sumOf { it.bytes } - replacing
        if (firm + incoming <= cap) return FitDecision.Ok
        val order = evictionOrder(candidates)
        val sizes = candidates.associate { it.deckId to it.bytes }
        val victims = mutableListOf<String>()
        for (id in order) {
            victims.add(id)
            firm -= sizes[id] ?: 0
            if (firm + incoming <= cap) return FitDecision.Evict(victims.toList())
        }
        return FitDecision.OverCap
    }

    /**
     * Which decks to evict (oldest-first) to bring the store under an already-shrunk
     * [cap]: the minimal prefix of [evictionOrder] whose eviction lands the footprint at or
     * under the cap, or the whole evictable set when even full eviction cannot (pins and the
     * open deck always stay). Empty when already under the cap.
     */
    fun trimOrder(cap: Long, candidates: List<EvictionCandidate>): List<String> {
        var firm = candidates.sumOf { it.bytes }
        // A footprint exactly at the cap needs no trimming.
        if (firm <= cap) return emptyList()
        val sizes = candidates.associate { it.deckId to it.bytes }
        val victims = mutableListOf<String>()
        for (id in evictionOrder(candidates)) {
            victims.add(id)
            firm -= sizes[id] ?: 0
            // Unlike fits, running out of candidates still returns every evictable deck even if
            // the store stays over the cap.
            if (firm <= cap) break
        }
        return victims
    }

    /** Sync/update download gate: off only when fully offline; a payload under the wifi-free
     * ceiling downloads on any network, anything larger defers to unmetered. */
    fun mayDownload(bytes: Long, connectivity: Connectivity): Boolean = when (connectivity) {
        Connectivity.Offline -> false
        Connectivity.Unmetered -> true
        // The comparison is strict, so a payload of exactly 5_000_000 bytes waits for unmetered.
        Connectivity.Metered -> bytes < WIFI_FREE_CEILING
    }

    /**
     * Bounded background sync scope: every owned deck, plus up to [RECENT_OPENS_KEPT] of the
     * most-recently-opened decks.
     */
    fun syncScope(owned: List<String>, recent: List<Pair<String, Instant>>): List<String> {
        // Insertion order keeps owned decks first and drops repeats. The take(10) runs before that
        // dedup, so an owned deck among the recent opens still uses up one of the ten slots.
        val scope = LinkedHashSet<String>()
        scope.addAll(owned)
        recent
            .sortedByDescending { it.second }
            .take(RECENT_OPENS_KEPT)
            .forEach { scope.add(it.first) }
        return scope.toList()
    }

    /** Pending newer manifest for an installed store entry. */
    sealed interface Pending {
        data object Ready : Pending
        data class Available(val bytes: Long, val waitsForWifi: Boolean) : Pending
    }

    /**
     * Resolve an installed entry's renderer-visible state from the store entry, any pending
     * update, connectivity, removal and download progress.
     */
    fun state(
        entry: StoreEntry?,
        pending: Pending?,
        online: Boolean,
        removed: Boolean,
        downloading: Double?,
    ): OfflineDeckState = when {
        // Download progress wins over every other state, including a removed or missing entry.
        downloading != null -> OfflineDeckState.Downloading(downloading)
        entry == null -> {
            // The removed flag only matters when there is no entry.
            if (removed) OfflineDeckState.Removed
            else OfflineDeckState.NotStored
        }
        // A pending update is reported ahead of the online or offline state.
        pending is Pending.Ready -> OfflineDeckState.UpdateReady
        pending is Pending.Available ->
            OfflineDeckState.UpdateAvailable(pending.bytes, pending.waitsForWifi)
        // Available/Offline restate the cached deck with the entry's own last verification
        // time rather than claiming a fresh verify.
        online -> OfflineDeckState.Available(entry.lastVerifiedInstant)
        else -> OfflineDeckState.Offline(entry.lastVerifiedInstant)
    }

    /**
     * The principal label for an installed payload: the signed-in account principal when an
     * account digest is known, `public` for public decks, otherwise null.
     */
    fun principalLabel(accountDigest: String?, access: String): String? {
        // An account digest takes precedence over public access, and an empty digest counts as
        // absent.
        if (!accountDigest.isNullOrEmpty()) return ACCOUNT_PRINCIPAL_PREFIX + accountDigest
        if (access == "public") return "public"
        return null
    }

    /** Stable per-account offline storage digest: first 16 hex chars of SHA-256 of the
     * trimmed, lowercased e-mail. */
    fun accountDigest(email: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(email.trim().lowercase().toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { "%02x".format(it) }
            .take(16)

    /** Signed-out stores only contain public entries; signed-in stores include one account too. */
    fun entryBelongsToAccount(principal: String, accountDigest: String?): Boolean {
        // Principals without the account prefix, such as "public", belong to every store.
        if (!principal.startsWith(ACCOUNT_PRINCIPAL_PREFIX)) return true
        // When signed out, every account-owned entry is excluded.
        if (accountDigest.isNullOrEmpty()) return false
        return principal == ACCOUNT_PRINCIPAL_PREFIX + accountDigest
    }
}
