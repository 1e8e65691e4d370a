package com.bellavan.cue.core

import android.content.Context

import com.bellavan.cue.core.offline.ConnectivitySource
import com.bellavan.cue.core.offline.CueOfflineTransport
import com.bellavan.cue.core.offline.OfflinePrefs
import com.bellavan.cue.core.offline.OfflineStore
import com.bellavan.cue.core.offline.OfflineStoreDisk
import com.bellavan.cue.core.update.UpdateManager
import com.bellavan.cue.ui.decks.LibrarySnapshotStore
import com.bellavan.cue.ui.live.CaptionRowsStore

import java.io.File
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

// The app's hand-built dependency graph: every long-lived collaborator, built once.
//
// One OkHttpClient carries the client header and the WebView cookie jar; the commands,
// roster and caption clients are derived from it with newBuilder(), so they share both.
class AppGraph(context: Context) {
    /**
     * Built first because CueApi, the session, the offline transport and the update manager all
     * read it.
     */
    val appConfig: AppConfig = AppConfig.create(context)
    private val cookieJar = WebViewCookieJar()
    val httpClient: OkHttpClient = OkHttpClient.Builder()
        .cookieJar(cookieJar)
        .addInterceptor(CueClientHeader.interceptor(CueClientHeader.value("0.9.29", 929)))
        .followRedirects(true)
        .followSslRedirects(true)
        .build()
    /**
     * The 15 s call timeout caps the whole call, redirects included. The 5 s connect and 10 s read
     * limits apply per step.
     */
    val commandsClient: OkHttpClient = httpClient.newBuilder().callTimeout(15, TimeUnit.SECONDS).connectTimeout(5, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).build()
    // Roster and caption fetches get a shorter call timeout than the commands client.
    val rosterClient: OkHttpClient = commandsClient.newBuilder()
        .callTimeout(8, TimeUnit.SECONDS).build()
    /**
     * Inherits the commands client's connect and read limits. Only the call cap drops to 8 s.
     */
    val captionClient: OkHttpClient = commandsClient.newBuilder()
        .callTimeout(8, TimeUnit.SECONDS).build()
    /**
     * httpClient sets no timeouts, so calls through it fall back to OkHttp's defaults.
     */
    val api: CueApi = CueApi(appConfig, httpClient, commandsClient, rosterClient)
    val preconnect: Preconnect = Preconnect(commandsClient)
    // The preference registry; built after CueApi, which it needs.
    val prefs: PrefsStore = PrefsStore(api)
    // The session hands the prefs it receives to the registry above, and each account it
    // remembers to the offline store and the held grants.
    val session: CueSession = CueSession(appConfig, api, { userPrefs -> prefs.adopt(userPrefs) }, AccountMemory.forContext(context).let { memory ->
        object : AccountMemory by memory {
            override fun write(account: RememberedAccount?) {
                memory.write(account)
                offlineStore.accountDigest = account?.digest
                account?.let { heldGrants.adoptAccount(it.digest) }
            }
        }
    })
    val activePresentation: ActivePresentationStore = ActivePresentationStore.create(context)
    val slidePositions: SlidePositionStore = SlidePositionStore.create(context)
    val asksApi: AsksApi = AsksApi(api)
    val askClients: AskClientStore = AskClientStore.create(context)
    val captionRows: CaptionRowsStore = CaptionRowsStore.create(context)
    val deepLinks: DeepLinkRouter = DeepLinkRouter()
    // The connectivity source feeding the offline store, started as soon as it is built.
    val connectivity: ConnectivitySource = ConnectivitySource(context).also { it.start() }
    // The offline store: disk cache plus a transport through the app origin, keyed to the
    // remembered account when there is one.
    val offlineStore: OfflineStore = OfflineStore(
        disk = OfflineStoreDisk(OfflineStoreDisk.defaultRoot(context)),
        transport = CueOfflineTransport(appConfig.appOrigin, httpClient),
        prefs = OfflinePrefs.forContext(context),
        connectivity = { connectivity.current() },
    ).also { store ->
        session.rememberedAccount()?.let { account -> store.accountDigest = account.digest }
    }
    val timelines: LatencyTimelines = LatencyTimelines()
    // The local grant store, scoped to the remembered account's digest.
    val heldGrants: HeldGrants = HeldGrants(api, HeldGrantStore.forContext(context), { session.rememberedAccount()?.digest })
    // Disk cache for slide-face decodes, fetched through the commands client.
    val slideThumbs: SlideThumbCache = SlideThumbCache(context, commandsClient)
    /**
     * This lambda, like the one for heldGrants, reads the remembered account on each use.
     */
    val librarySnapshot: LibrarySnapshotStore = LibrarySnapshotStore(File(context.filesDir, "cue-library.json"), { session.rememberedAccount()?.digest })
    /**
     * Built on first access, not while the graph is being constructed.
     */
    val updateManager: UpdateManager by lazy {
        UpdateManager(context.applicationContext, httpClient, appConfig)
    }

    suspend fun refreshRoomOrigin() {
        appConfig.refreshRoomOrigin(api)
    }

    /**
     * True or false comes straight from AppConfig, which owns the staleness check.
     */
    suspend fun refreshCaptionCatalogueIfStale(): Boolean = appConfig.refreshCaptionCatalogueIfStale(api)
}
