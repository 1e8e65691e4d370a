package com.bellavan.cue.ui.decks

import com.bellavan.cue.core.Deck
import java.io.File
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * File-backed store for [LibrarySnapshot] — one small JSON file in app storage.
 *
 * Every call re-reads the [account] provider: a snapshot written under a
 * different account fails the stamp check and reads as empty.
 */
class LibrarySnapshotStore(
    private val file: File,
    private val account: () -> String?
) {
    /**
     * Lenient decoding keeps a snapshot with extra or invalid fields readable instead of letting
     * the catch in read delete it.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        coerceInputValues = true
    }

    /**
     * The cached Library for the account behind [account], or null when there
     * is none. A corrupt or unreadable file is discarded rather than thrown.
     */
    @Synchronized
    fun read(): LibrarySnapshot? {
        val owner = account()?.takeIf { it.isNotEmpty() } ?: return null
        return try {
            if (!file.exists()) return null
            val snapshot = json.decodeFromString<LibrarySnapshot>(file.readText())
            // Never hand out a snapshot stamped with another account.
            snapshot.takeIf { it.account == owner }
        } catch (e: Exception) {
            // Deleting a corrupt file stops every later read from failing on it.
            file.delete()
            null
        }
    }

    @Synchronized
    fun write(decks: List<Deck>, shelf: List<ShelfCard>) {
        val owner = account()?.takeIf { it.isNotEmpty() } ?: return
        try {
            file.parentFile?.mkdirs()
            // Write to a temp file first, then rename it over the real one.
            val tmp = File(file.parentFile, file.name + ".tmp")
            tmp.writeText(json.encodeToString(LibrarySnapshot(owner, decks, shelf)))
            // If the rename fails, the old file is deleted and the rename retried; should that
            // also fail, the temp file remains and no snapshot exists.
            if (!tmp.renameTo(file)) {
                file.delete()
                tmp.renameTo(file)
            }
        } catch (e: Exception) {
            // Best effort: write failures are ignored.
        }
    }

    @Synchronized
    fun clear() {
        file.delete()
        // Also removes a temp file left by an interrupted write.
        File(file.parentFile, file.name + ".tmp").delete()
    }

    companion object {
        const val FILE = "cue-library.json"
    }
}
