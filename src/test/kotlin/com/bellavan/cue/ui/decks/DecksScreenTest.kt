/*
 * Composes DecksScreen and DeckDetailScreen directly over an AppGraph built from the application
 * context and pointed at the stub server. graph() sets the origin override, plants a session
 * cookie when asked, and runs session bootstrap to completion before returning. showLibrary() then
 * builds a DecksStore the way the nav host does, or uses a given one, and records it in library so
 * tests can read its state. waitForText polls the semantics tree, while await polls any store or
 * server condition and lets compose idle between checks. The callbacks handed to the screens
 * append to lists that the tests compare with expected calls.
 */
package com.bellavan.cue.ui.decks

import android.app.Application
import android.webkit.CookieManager
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.bellavan.cue.R
import com.bellavan.cue.core.AppConfig
import com.bellavan.cue.core.AppGraph
import com.bellavan.cue.core.CueApi
import com.bellavan.cue.core.Deck
import com.bellavan.cue.core.DeckDetailCache
import com.bellavan.cue.core.LibraryEventsClient
import com.bellavan.cue.stub.SESSION_COOKIE
import com.bellavan.cue.stub.StubDeck
import com.bellavan.cue.stub.StubDeckVersion
import com.bellavan.cue.stub.StubServer
import com.bellavan.cue.stub.deck
import com.bellavan.cue.stub.decks
import com.bellavan.cue.stub.sessionFor
import com.bellavan.cue.ui.LocalAppGraph
import com.bellavan.cue.ComposeHostRule
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The library and the deck detail through the real store, graph and backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DecksScreenTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Order 0 sets the host rule up before the compose rule starts its activity.
     */
    @get:Rule(order = 0) val host = ComposeHostRule()
    @get:Rule(order = 1) val compose = createComposeRule()
    private val server = StubServer().start()

    /**
     * Assigned from inside composition by showLibrary, so it can be read only after setContent has
     * run.
     */
    private lateinit var library: DecksStore

    @After fun stop() { server.stop() }

    // By its click action, not a touch: the update banner may still push the list down as it appears.
    private fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)

    private fun s(id: Int) = app.getString(id)

    private fun graph(signedIn: Boolean = true): AppGraph {
        AppConfig.create(app).setServerOriginOverride(server.origin)
        // The cookie is set before AppGraph is built, and bootstrap runs under runBlocking, so the
        // session is settled before anything composes. With signedIn false, no cookie is set and
        // requests go out signed out.
        if (signedIn) CookieManager.getInstance().setCookie(server.origin, "$SESSION_COOKIE=${server.sessionFor("ada@bellavan.test")}")
        return AppGraph(app).also { g -> runBlocking { g.session.bootstrap() } }
    }

    /** The library as DecksNavHost builds it (or over [store] when given). */
    private fun showLibrary(graph: AppGraph, store: DecksStore? = null, opened: MutableList<String> = mutableListOf(),
                            events: LibraryEventsClient = LibraryEventsClient(graph.httpClient, graph.appConfig.appOrigin)) {
        compose.setContent {
            CompositionLocalProvider(LocalAppGraph provides graph) {
                val scope = rememberCoroutineScope()
                // remember keeps a single store across recompositions. The also block reassigns
                // library on each pass, but always with that same instance.
                val decksStore = remember {
                    store ?: DecksStore(
                        graph.api, events, scope,
                        { id -> graph.offlineStore.storedDeck(id) }, graph.librarySnapshot,
                    )
                }.also { library = it }
                // Only the second argument (opening a deck by id) and the seventh (a shared row,
                // recorded with a shared: prefix) write to opened. The other callbacks do nothing.
                DecksScreen(decksStore, { opened += it }, {}, {}, {}, {}, { opened += "shared:" + it.id }, {})
            }
        }
    }

    /** Waits on the stand-in's state, letting the app's main-thread work run meanwhile. */
    private fun await(done: () -> Boolean) {
        // The deadline is 10 seconds. Each pass sleeps 50 ms and then waits for compose to idle,
        // so main-thread work the app posted runs between checks. A timeout throws
        // IllegalStateException.
        val until = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < until) { "timed out" }
            Thread.sleep(50)
            compose.waitForIdle()
        }
    }

    private fun waitForText(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun libraryListsDecksAndShelfAndOpensThem() {
        val opened = mutableListOf<String>()
        showLibrary(graph(), opened = opened)
        waitForText("Quarterly budget")
        // The shelf comes on its own request, and may land after the decks.
        await { library.shelf.isNotEmpty() }
        compose.onNodeWithText("Orbital mechanics").assertExists()
        // The list is scrolled before each tap because rows outside the viewport may not be in the
        // semantics tree.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Tides and the moon"))
        compose.onNodeWithText("Rivers of Europe").tap()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Quarterly budget"))
        compose.onNodeWithText("Quarterly budget").tap()
        // Order follows the taps: the shelf row first, with the shared: prefix, then the owned
        // deck by its id.
        assertEquals(listOf("shared:d-rivers", "d-budget"), opened)
    }

    @Test fun deckAddedOnTheServerAppearsThroughTheEventStream() {
        val graph = graph()
        // The events client is built here so the test can watch isConnected on the same instance
        // the store uses.
        val events = LibraryEventsClient(graph.httpClient, graph.appConfig.appOrigin)
        showLibrary(graph, events = events)
        waitForText("Quarterly budget")
        // Added once the stream is open: the stand-in reports changes after its connect.
        await { events.isConnected.value }
        // Adding the deck on the server is the change the event stream has to report. The test
        // passes only if the row appears without any reload.
        server.decks += StubDeck("d-new", "Brand new deck", "ada@bellavan.test", versions = mutableListOf(StubDeckVersion("v1", "", "d-new/v1")))
        waitForText("Brand new deck")
    }

    @Test fun pinAndUnpin() {
        showLibrary(graph())
        waitForText("Quarterly budget")
        // In list order: Orbital mechanics is pinned (Unpin), Quarterly budget is the first unpinned row.
        compose.onAllNodesWithContentDescription(s(R.string.decks_pin))[0].tap()
        // Waiting on the server's pinned flag shows that the request reached the backend, not only
        // local state.
        await { server.deck("d-budget")!!.pinned }
        // Now pinned latest, it heads the Pinned section.
        compose.onAllNodesWithContentDescription(s(R.string.decks_unpin))[0].tap()
        await { !server.deck("d-budget")!!.pinned }
        // The deck that was pinned from the start stays pinned through both taps.
        assertTrue(server.deck("d-orbit")!!.pinned)
    }

    @Test fun snapshotIsPaintedBeforeTheNetworkAnswers() {
        val graph = graph()
        // A server that accepts and never answers.
        val silent = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        // Connections are accepted but never read or answered, so the store's requests hang
        // instead of failing. A daemon thread doesn't keep the JVM alive after the tests.
        Thread { while (true) runCatching { silent.accept() } }.apply { isDaemon = true }.start()
        // Port 0 asked the system for a free port. The origin is built from the port actually
        // bound.
        val origin = "http://127.0.0.1:${silent.localPort}"
        AppConfig.create(app).setServerOriginOverride(origin)
        val snapshot = LibrarySnapshotStore(File.createTempFile("library", ".json"), { "ada" })
        // A temporary snapshot holding one published deck and an empty shelf is written before the
        // store exists.
        snapshot.write(listOf(Deck("d-cached", "", "Cached deck", "published", "deck")), emptyList())
        // The store's API and events both point at the silent origin, so only the snapshot can
        // supply the row.
        val store = DecksStore(CueApi(AppConfig.create(app), OkHttpClient()), LibraryEventsClient(OkHttpClient(), origin.toHttpUrl()),
            kotlinx.coroutines.MainScope(), snapshot = snapshot)
        showLibrary(graph, store)
        // Checked without any wait: the cached row must be present on the first frame, while the
        // network is still pending.
        compose.onNodeWithText("Cached deck").assertExists()
        assertTrue(store.showingSnapshot)
        silent.close()
    }

    @Test fun failedLoadShowsRetry() {
        // No cookie is set, so the first load fails as signed out.
        showLibrary(graph(signedIn = false))
        waitForText(s(R.string.decks_load_failed_title))
        // The cookie is planted only after the failure shows, so a later retry loads as signed in.
        CookieManager.getInstance().setCookie(server.origin, "$SESSION_COOKIE=${server.sessionFor("ada@bellavan.test")}")
        // The failure shows before the first load has its shelf back, and a retry during a load is dropped: retry
        // until one takes.
        val retry = s(R.string.common_retry)
        await {
            // Retry is tapped only while it is on screen. The loop ends when the deck row appears,
            // or fails after 10 seconds.
            if (compose.onAllNodesWithText(retry).fetchSemanticsNodes().isNotEmpty()) compose.onNodeWithText(retry).tap()
            compose.onAllNodesWithText("Quarterly budget").fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test fun detailActionsLeadToTheirRoutes() {
        val graph = graph()
        val calls = mutableListOf<String>()
        // A Deck built locally, so the detail's buttons can be checked without waiting for a
        // library load.
        val deck = Deck("d-orbit", "d-orbit", "Orbital mechanics", "published", "deck")
        compose.setContent {
            CompositionLocalProvider(LocalAppGraph provides graph) {
                // Each callback records its own name in order. The resume callback also records
                // its argument, but no test step reaches it.
                DeckDetailScreen(deck, { calls += "back" }, { calls += "view" }, { calls += "present" }, { calls += "resume:$it" },
                    { calls += "share" }, DeckDetailCache(), ownedRow = true)
            }
        }
        compose.onNodeWithText(s(R.string.decks_detail_view)).performClick()
        compose.onNodeWithText(s(R.string.shelf_present)).performClick()
        compose.onNodeWithText(s(R.string.decks_detail_share_access)).performClick()
        // Click order matches call order, and nothing else fires along the way.
        assertEquals(listOf("view", "present", "share"), calls)
    }
}
