package com.bellavan.cue.core.offline

import android.content.Context
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * On-disk store of committed deck versions. Each version lives in
 * `<root>/<deckId>/<versionId>` with a `store.json` record; the in-memory
 * index is guarded by a mutex.
 */
class OfflineStoreDisk(val root: File) {

    private val index = LinkedHashMap<String, StoreEntry>()
    private val lock = Mutex()
    private var loaded = false

    private fun deckDirectory(deckId: String) = File(root, deckId)

    private fun versionDirectory(deckId: String, versionId: String) =
        File(deckDirectory(deckId), versionId)

    /**
     * The staging dir sits beside the live version dir in the same deck dir, so commit can promote
     * it with a single rename.
     */
    internal fun partDirectory(deckId: String, versionId: String, attempt: String) =
        File(deckDirectory(deckId), "$versionId.part-$attempt")

    /** Creates the root if needed, deletes leftover staging dirs and loads the
     *  index. Returns the valid entries. */
    suspend fun prepare(): List<StoreEntry> = withContext(Dispatchers.IO) {
        lock.withLock {
            if (!root.exists()) root.mkdirs()
            sweepPartsLocked()
            loadLocked()
        }
    }

    /** Deletes every staging dir (any version dir whose name contains `.part`). */
    suspend fun sweepParts() = withContext(Dispatchers.IO) {
        lock.withLock { sweepPartsLocked() }
    }

    private fun sweepPartsLocked() {
        val decks = root.listFiles() ?: return
        for (deck in decks) {
            val versions = deck.listFiles() ?: continue
            for (dir in versions) if (dir.isPart) dir.deleteRecursively()
        }
    }

    /** Load committed versions into the index; version dirs with an unreadable
     *  or unsupported record are deleted. Returns the valid entries. */
    suspend fun load(): List<StoreEntry> = withContext(Dispatchers.IO) {
        lock.withLock { loadLocked() }
    }

    private fun loadLocked(): List<StoreEntry> {
        // The index is rebuilt from disk each time, so entries for deleted dirs disappear.
        index.clear()
        val decks = root.listFiles()
        // A missing root still counts as loaded, so entries() does not retry the scan.
        if (decks == null) { loaded = true; return emptyList() }
        for (deck in decks) {
            val versions = deck.listFiles() ?: continue
            for (directory in versions) {
                if (directory.isPart) continue
                val record = File(directory, "store.json")
                val entry = try {
                    offlineStoreJson.decodeFromString<StoreEntry>(record.readText())
                } catch (e: Exception) {
                    null
                }
                // Only record format 1 is accepted. A dir with a missing, unparsable or
                // other-version record is deleted, not kept.
                if (entry != null && entry.v == 1) {
                    index[key(entry.deckId, entry.versionId)] = entry
                } else {
                    directory.deleteRecursively()
                }
            }
        }
        loaded = true
        return index.values.toList()
    }

    suspend fun entries(): List<StoreEntry> = withContext(Dispatchers.IO) {
        lock.withLock {
            // The first call scans the disk. Later calls return the in-memory index.
            if (!loaded) {
                loadLocked()
            } else {
                index.values.toList()
            }
        }
    }

    suspend fun entry(deckId: String, versionId: String): StoreEntry? =
        withContext(Dispatchers.IO) {
            lock.withLock { index[key(deckId, versionId)] }
        }

    /**
     * The sum is taken from the totals in the records, not from sizes measured on disk.
     */
    suspend fun usedBytes(): Long =
        withContext(Dispatchers.IO) { lock.withLock { index.values.sumOf { it.totalBytes } } }

    // ── staging ────────────────────────────────────────────────────────────────

    /** Create an empty staging dir `<versionId>.part-<attempt>` (deleting any
     *  leftover with the same attempt first). */
    suspend fun beginPart(deckId: String, versionId: String, attempt: String) {
        withContext(Dispatchers.IO) {
            // Each segment becomes a directory name under the root, so separators, `.` and `..`
            // are refused here.
            if (!isSafeSegment(deckId) || !isSafeSegment(versionId) || !isSafeSegment(attempt)) {
                throw OfflineStoreException.IllegalPath("$deckId/$versionId")
            }
            val directory = partDirectory(deckId, versionId, attempt)
            // Any leftover dir is cleared first, because mkdirs returns false when the directory
            // already exists.
            directory.deleteRecursively()
            if (!directory.mkdirs()) throw OfflineStoreException.Io("create part ${directory.name}")
        }
    }

    /** Write one file into the staging dir; the path must resolve to itself
     *  through OfflineStoreLogic.resolvePath. */
    suspend fun writePart(
        deckId: String, versionId: String, attempt: String, path: String, data: ByteArray
    ) {
        withContext(Dispatchers.IO) {
            val resolved = OfflineStoreLogic.resolvePath(path)
            // The path must already be in resolved form. A path the resolver would rewrite is
            // rejected rather than rewritten.
            if (resolved == null || resolved != path) throw OfflineStoreException.IllegalPath(path)
            val file = File(partDirectory(deckId, versionId, attempt), resolved)
            val parent = file.parentFile ?: throw OfflineStoreException.Io("no parent for $path")
            if (!parent.exists() && !parent.mkdirs()) {
                throw OfflineStoreException.Io("create directory for $path")
            }
            try {
                file.writeBytes(data)
            } catch (e: Exception) {
                throw OfflineStoreException.Io("write $path: ${e.message}")
            }
        }
    }

    /** Delete a staging dir (abort / before a fresh attempt). */
    suspend fun discardPart(deckId: String, versionId: String, attempt: String) {
        withContext(Dispatchers.IO) {
            partDirectory(deckId, versionId, attempt).deleteRecursively()
        }
    }

    /** Verify every declared file's byte size and SHA-256 against the staged
     *  record (mismatch → VerificationFailed, nothing is promoted), write
     *  store.json, then replace the live version dir by renaming the staging
     *  dir. On any failure the staging dir is deleted. */
    suspend fun commit(entry: StoreEntry, attempt: String) {
        withContext(Dispatchers.IO) {
            lock.withLock {
                val staging = partDirectory(entry.deckId, entry.versionId, attempt)
                try {
                    for (declared in entry.files) {
                        // Only declared files are checked. Any extra staged file is promoted
                        // without verification.
                        val file = File(staging, declared.path)
                        if (!file.isFile) throw OfflineStoreException.MissingFile(declared.path)
                        val data = file.readBytes()
                        if (data.size.toLong() != declared.bytes) {
                            throw OfflineStoreException.VerificationFailed(declared.path)
                        }
                        val digest = MessageDigest.getInstance("SHA-256").digest(data)
                        // Lowercase two-digit hex per byte, e.g. 0x0a becomes "0a". The declared
                        // value is lowercased to match.
                        val hex = digest.joinToString("") { "%02x".format(it) }
                        if (hex != declared.sha256.lowercase(Locale.ROOT)) {
                            throw OfflineStoreException.VerificationFailed(declared.path)
                        }
                    }
                    // The record is written last, after every file has been checked, so a promoted
                    // dir always has a store.json describing verified contents.
                    val record = File(staging, "store.json")
                    record.writeText(offlineStoreJson.encodeToString(entry))
                    val live = versionDirectory(entry.deckId, entry.versionId)
                    // The old live dir must be gone before the rename, since a directory cannot be
                    // renamed onto a non-empty one. If the process stops between these two steps,
                    // the version has no live dir, and the staging dir is deleted by the next
                    // sweep because its name contains `.part`.
                    live.deleteRecursively()
                    if (!staging.renameTo(live)) {
                        throw OfflineStoreException.Io("rename ${staging.name}")
                    }
                } catch (e: Exception) {
                    staging.deleteRecursively()
                    if (!versionDirectory(entry.deckId, entry.versionId).exists()) {
                        index.remove(key(entry.deckId, entry.versionId))
                    }
                    throw if (e is OfflineStoreException) e else OfflineStoreException.Io(e.message ?: "commit")
                }
                // The index changes only after the rename has succeeded, so a failed commit that
                // did not remove the live dir leaves any earlier entry for this version in place.
                index[key(entry.deckId, entry.versionId)] = entry
            }
        }
    }

    /** Rewrite a committed version's store.json and its index entry. */
    suspend fun update(entry: StoreEntry) {
        withContext(Dispatchers.IO) {
            lock.withLock {
                // Only a version already in the index can be updated. Call load or prepare first.
                if (index[key(entry.deckId, entry.versionId)] == null) {
                    throw OfflineStoreException.Io("no entry to update")
                }
                val record = File(versionDirectory(entry.deckId, entry.versionId), "store.json")
                try {
                    record.writeText(offlineStoreJson.encodeToString(entry))
                } catch (e: Exception) {
                    throw OfflineStoreException.Io("update store.json: ${e.message}")
                }
                index[key(entry.deckId, entry.versionId)] = entry
            }
        }
    }

    // ── eviction / purge ───────────────────────────────────────────────────────

    /** Evict one version: its dir, any staging dirs for it, and the index entry.
     *  A deck dir left empty is removed too. Without [versionId] the whole deck
     *  and all its index entries are removed. */
    suspend fun remove(deckId: String, versionId: String? = null) {
        withContext(Dispatchers.IO) {
            lock.withLock {
                if (versionId != null) {
                    versionDirectory(deckId, versionId).deleteRecursively()
                    // This prefix matches every staging attempt for this version.
                    val prefix = "$versionId.part"
                    deckDirectory(deckId).listFiles()
                        ?.filter { it.name.startsWith(prefix) }
                        ?.forEach { it.deleteRecursively() }
                    index.remove(key(deckId, versionId))
                    // The deck dir is removed only when nothing is left in it.
                    deckDirectory(deckId).listFiles()
                        ?.let { if (it.isEmpty()) deckDirectory(deckId).delete() }
                } else {
                    deckDirectory(deckId).deleteRecursively()
                    // The trailing slash keeps deck "a" from matching keys of deck "ab".
                    index.keys.filter { it.startsWith("$deckId/") }.forEach { index.remove(it) }
                }
            }
        }
    }

    /** Recursively delete the root, clear the index and recreate the root empty. */
    suspend fun removeAll() {
        withContext(Dispatchers.IO) {
            lock.withLock {
                root.deleteRecursively()
                index.clear()
                root.mkdirs()
            }
        }
    }

    // ── serving ────────────────────────────────────────────────────────────────

    /** Resolve host → single entry, resolve the path, read the bytes. null on
     *  any miss or an unreadable file. */
    suspend fun serve(host: String, path: String): Triple<StoreEntry, String, ByteArray>? =
        withContext(Dispatchers.IO) {
            lock.withLock {
                val entry = resolveHostLocked(host) ?: return@withLock null
                val resolved = OfflineStoreLogic.resolvePath(path) ?: return@withLock null
                // Only files listed in the entry are served, even if other files exist in the
                // version dir.
                if (!entry.contains(resolved)) return@withLock null
                val file = File(versionDirectory(entry.deckId, entry.versionId), resolved)
                val data = try {
                    if (file.isFile) file.readBytes() else return@withLock null
                } catch (e: Exception) {
                    return@withLock null
                }
                Triple(entry, resolved, data)
            }
        }

    private fun resolveHostLocked(host: String): StoreEntry? {
        val normalized = host.lowercase(Locale.ROOT)
        val matches = index.values.filter {
            OfflineStoreLogic.storeHost(it.deckId, it.versionId) == normalized
        }
        // Null both when no entry matches and when several entries map to the same host.
        return matches.singleOrNull()
    }

    /**
     * This walks the disk without the lock, so it can see staging dirs while they are being
     * written.
     */
    suspend fun allFiles(): List<File> =
        withContext(Dispatchers.IO) { root.walkTopDown().filter { it.isFile }.toList() }

    suspend fun partDirectories(): List<File> = withContext(Dispatchers.IO) {
        root.listFiles().orEmpty().flatMap { deck -> deck.listFiles().orEmpty().toList() }
            .filter { it.isPart }
    }

    companion object {
        fun defaultRoot(context: Context) =
            File(context.applicationContext.filesDir, "cue-store")

        private fun key(deckId: String, versionId: String) = "$deckId/$versionId"

        /**
         * Matching is by substring, so a version id containing `.part` is also treated as staging:
         * it is swept and skipped on load.
         */
        private val File.isPart: Boolean get() = name.contains(".part")

        /** A safe single path segment: non-empty, not `.` or `..`, and free of
         *  separators and NUL characters. */
        fun isSafeSegment(value: String) =
            value.isNotEmpty() && value != "." && value != ".." &&
                !value.contains('/') && !value.contains('\\') && '\u0000' !in value
    }
}
