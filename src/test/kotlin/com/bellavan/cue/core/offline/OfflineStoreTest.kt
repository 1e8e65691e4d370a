/*
 * Exercises the offline deck store against a StubServer. It covers pinning, syncing, serving
 * stored pages with no network, the size cap with eviction, isolation between accounts, refusal of
 * corrupt or partial downloads, and held grants kept per account. Each test gets a fresh temp
 * directory as the store root, which is deleted afterwards. The store helper builds a new
 * OfflineStore over that same root each time, so calling it again after the server stops tests
 * what survives on disk. Connectivity is read through a lambda over the mutable net field, so a
 * test can switch the network mid-way.
 */
package com.bellavan.cue.core.offline

import com.bellavan.cue.core.AppConfig
import com.bellavan.cue.core.CueApi
import com.bellavan.cue.core.HeldGrant
import com.bellavan.cue.core.HeldGrantStore
import com.bellavan.cue.core.HeldGrants
import com.bellavan.cue.stub.SESSION_COOKIE
import com.bellavan.cue.stub.StubServer
import com.bellavan.cue.stub.sessionFor
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class OfflineStoreTest {
    private val server = StubServer().start()
    private val root: File = Files.createTempDirectory("cue-store").toFile()
    /**
     * Stored decks are scoped by this digest of the account email; giving the store a different
     * digest hides them.
     */
    private val ada = OfflineStoreLogic.accountDigest("ada@bellavan.test")
    private var net = Connectivity.Unmetered

    @After fun tearDown() { server.stop(); root.deleteRecursively() }

    private fun store(prefs: OfflinePrefs = OfflinePrefs.inMemory()): OfflineStore {
        // The stub mints a session for the account, and the interceptor adds its cookie to every
        // request the transport makes.
        val cookie = "$SESSION_COOKIE=${server.sessionFor("ada@bellavan.test")}"
        val client = OkHttpClient.Builder()
            .addInterceptor { it.proceed(it.request().newBuilder().header("Cookie", cookie).build()) }.build()
        return OfflineStore(OfflineStoreDisk(root), CueOfflineTransport(server.origin.toHttpUrl(), client), prefs, connectivity = { net })
            .also { it.accountDigest = ada }
    }

    @Test
    fun keptDeckSyncsAndReadsBackWithTheNetworkGone() = runBlocking {
        val store = store()
        assertEquals(OfflineDownloadOutcome.Stored, store.setPinned("d-orbit", true))
        assertTrue(store.isPinned("d-orbit"))
        assertTrue(store.states.value["d-orbit"] is OfflineDeckState.Available)
        // The sync keeps the owned decks too; the kept one is already current.
        val synced = store.sync(owned = listOf("d-budget"))
        assertEquals(OfflineDownloadOutcome.UpToDate, synced["d-orbit"])
        assertEquals(OfflineDownloadOutcome.Stored, synced["d-budget"])

        server.stop()
        net = Connectivity.Offline
        // A second store on the same root, built with the server stopped and the network Offline,
        // has only what the first one wrote to disk.
        val reopened = store()
        assertEquals("Orbital mechanics", reopened.storedDeck("d-orbit")?.title)
        val entry = reopened.storedEntry("d-orbit")!!
        val url = OfflineStoreLogic.entryUrl(entry.deckId, entry.versionId)!!
        // The interceptor answers a web request from disk, and the stored entry URL serves the
        // deck page with status 200.
        val page = reopened.interceptor.answer(url, loadedUrl = url, isMainFrame = true)!!
        assertEquals(200, page.status)
        assertTrue(page.body.decodeToString().contains("Orbital mechanics"))
        assertEquals(404, reopened.interceptor.answer("${OfflineStoreLogic.storeOrigin("d-orbit", entry.versionId)}/missing.js")?.status)
        // A failed verification request marks the stored deck Offline.
        reopened.verify("d-orbit", requestSucceeded = false)
        assertTrue(reopened.states.value["d-orbit"] is OfflineDeckState.Offline)
        assertEquals(OfflineDownloadOutcome.Unreachable, reopened.setPinned("d-guide", true))
        assertFalse(reopened.isPinned("d-guide"))
    }

    @Test
    fun capEvictsUnpinnedDecksAndAccountsKeepTheirOwn() = runBlocking {
        val prefs = OfflinePrefs.inMemory()
        val store = store(prefs)
        store.sync(owned = listOf("d-budget"))
        // The cap becomes what the synced deck already uses plus 400 bytes, so a further download
        // fits only if something unpinned is evicted.
        prefs.cap = store.usedBytes() + 400
        // The unpinned deck makes room for the kept one; a second kept deck cannot fit beside it.
        assertEquals(OfflineDownloadOutcome.Stored, store.setPinned("d-orbit", true))
        assertNull(store.storedDeck("d-budget"))
        assertEquals(OfflineDownloadOutcome.OverCap, store.setPinned("d-guide", true))
        assertFalse(store.isPinned("d-guide"))
        // Another account sees nothing of Ada's; signing out drops her decks and pins.
        store.accountDigest = OfflineStoreLogic.accountDigest("ben@bellavan.test")
        assertNull(store.storedDeck("d-orbit"))
        store.signedOut()
        assertEquals(0L, store.usedBytes())
        assertFalse(store.isPinned("d-orbit"))
    }

    @Test
    fun corruptOrPartialFilesAreRefused() = runBlocking {
        val disk = OfflineStoreDisk(root)
        // The staged file has the declared 4-byte size, so the expected VerificationFailed comes
        // from the content check against this SHA-256 digest.
        val sha = "9f86d081884c7d659a2feaa0c55ad015a3bf4f1b2b0b822cd15d6c15b0f00a08" // "test"
        val entry = StoreEntry(deckId = "d1", versionId = "v1", files = listOf(StoreFile("index.html", 4, sha)),
            fetchedAt = "2025-01-01T00:00:00Z", lastVerifiedAt = "2025-01-01T00:00:00Z", admission = StoreAdmission("public"))
        disk.beginPart("d1", "v1", "a")
        disk.writePart("d1", "v1", "a", "index.html", "tent".toByteArray())
        assertTrue(runCatching { disk.commit(entry, "a") }.exceptionOrNull() is OfflineStoreException.VerificationFailed)
        disk.beginPart("d1", "v1", "b")
        // Part b is begun but never written, so commit finds the declared file absent.
        assertTrue(runCatching { disk.commit(entry, "b") }.exceptionOrNull() is OfflineStoreException.MissingFile)
        assertTrue(disk.entries().isEmpty() && disk.partDirectories().isEmpty())
        // A download cut off mid-way leaves a staging dir that the next start sweeps.
        disk.beginPart("d1", "v1", "c")
        // prepare on a fresh disk object over the same root returns no entries and sweeps away the
        // leftover part c.
        assertTrue(OfflineStoreDisk(root).prepare().isEmpty())
        assertTrue(disk.partDirectories().isEmpty())
    }

    @Test
    fun heldGrantsAreKeptPerAccount() {
        val app = RuntimeEnvironment.getApplication()
        val now = System.currentTimeMillis()
        fun grant(deck: String, account: String) =
            HeldGrant(deck, "v1", "https://cdn.example/g/agr_$deck/d/$deck/v1/index.html", now - 1000, now, account)
        // Grants for two decks under two accounts are written through one store instance and read
        // through a new one, so they persist beyond the instance.
        HeldGrantStore.forContext(app).apply { put(grant("d1", "A")); put(grant("d2", "B")) }
        val store = HeldGrantStore.forContext(app)
        // The lambdas supply the current account, A, and the clock, fixed at now.
        val grants = HeldGrants(CueApi(AppConfig("https://presenter.example".toHttpUrl(), null), OkHttpClient()), store, { "A" }, { now })
        assertEquals("agr_d1", grants.heldToken("d1"))
        assertNull(grants.heldToken("d2"))
        // adoptAccount removes the grant held for the other account from the store.
        grants.adoptAccount("A")
        assertNull(store.get("d2"))
        assertEquals("agr_d1", HeldGrantStore.forContext(app).heldTokenUrl("d1"))
        grants.signedOut()
        assertNull(HeldGrantStore.forContext(app).get("d1"))
    }

    /**
     * Reads the token from the grant URL as the path segment after g, for example agr_d1 for deck
     * d1.
     */
    private fun HeldGrantStore.heldTokenUrl(deck: String) = get(deck)?.url?.toHttpUrl()?.pathSegments?.get(1)
}
