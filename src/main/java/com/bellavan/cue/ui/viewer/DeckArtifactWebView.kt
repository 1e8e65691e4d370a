package com.bellavan.cue.ui.viewer

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.viewinterop.AndroidView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import com.bellavan.cue.core.DeckMediaResponder
import com.bellavan.cue.core.DeckMediaSource
import com.bellavan.cue.core.DeckTierPinner
import com.bellavan.cue.core.MediaTiers
import com.bellavan.cue.core.offline.OfflineStoreLogic
import com.bellavan.cue.ui.LocalAppGraph
import com.bellavan.cue.ui.theme.CueColors

import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

import okhttp3.HttpUrl

/** Wire capability id of the engine's room capability. */
const val ENGINE_CAP_ROOM = "room"

/** The wire slide-list fields; a report carrying any of them is flagged in [DeckReportPayload]. */
private val SLIDE_FIELDS = listOf("asks", "reveals", "inlineInput")

/**
 * Compose holder for the loaded deck artifact WebView. Relays the engine's `deck:report`,
 * `deck:respond` and `deck:suggest` messages to the callbacks and answers media requests through
 * [controller].
 *
 * [artifactUrl] is the artifact to load; [appOrigin] is the origin the bridge script tags its
 * deliveries with.
 */
@Composable
internal fun DeckArtifactWebView(
    artifactUrl: HttpUrl,
    appOrigin: HttpUrl,
    controller: DeckBridgeController,
    onReport: (DeckReportPayload) -> Unit,
    modifier: Modifier = Modifier,
    /** Loads the artifact with its shell chrome and navigation (see [loadUrlFor]). */
    chromeShell: Boolean = false,
    /** The engine's `deck:respond` payload as JSON. Defaulted no-op. */
    onRespond: (String) -> Unit = {},
    /** The engine's `deck:suggest` payload as JSON. Defaulted no-op. */
    onSuggest: (String) -> Unit = {},
    /** Seeded into the loaded URL as `?lang=`. Null/empty leaves the artifact on its own default. */
    seedLang: String? = null,
    /** Fires on a main-frame HTTP or load error, or when the render process is gone. Defaulted no-op. */
    onFailure: (DeckWebViewFailure) -> Unit = {},
    /** Pins media tiers and answers media-url requests; null keeps the bridge media-inert. */
    mediaSource: DeckMediaSource? = null,
    /** Invoked once the WebView has been created and its first load started. */
    onCreated: () -> Unit = {},
    /** Fragment appended to the URL of the initial load only. Null = no fragment. */
    initialFragment: String? = null,
) {
    val scope = rememberCoroutineScope()
    // Re-keyed with the source so a new source starts from a cold gate and a clear tier pin.
    val mediaTiers = remember(mediaSource) { DeckTierPinner() }
    val mediaResponder = remember(mediaSource) {
        // A null source gives a responder built with false.
        DeckMediaResponder(mediaSource?.answerUnasked == true)
    }
    // Read live by the report dispatcher so it always resolves the current source/responder/pinner.
    val mediaLive = rememberUpdatedState(Triple(mediaSource, mediaResponder, mediaTiers))
    // mediaLive is one stable State, so this lambda survives source changes while still reading
    // the latest triple.
    val reportDispatcher = remember(controller, scope, mediaLive) {
        { payload: DeckReportPayload ->
            val (source, responder, tiers) = mediaLive.value
            if (source != null) {
                // Every dispatch this report makes targets the document of this generation.
                val generation = controller.documentGeneration
                // A non-null result from the pinner is also passed to the controller.
                val lead = tiers.onReport(payload.tier, generation) { source.pinTier(it) }
                if (lead != null) controller.pinTier(lead)
                when (val action = responder.onReport(payload.tier, payload.needsMediaUrls, generation)) {
                    DeckMediaResponder.Action.None -> Unit
                    is DeckMediaResponder.Action.Deliver ->
                        controller.mediaUrls(action.answer)
                    is DeckMediaResponder.Action.Fetch -> {
                        // Runs in the composition's scope and is cancelled when this composable
                        // leaves.
                        scope.launch {
                            val urls = source.mediaUrls(action.tier)
                            val answer = responder.onFetched(action.tier, urls, generation)
                            // A navigation during the fetch must not receive the answer.
                            if (answer != null && controller.documentGeneration == generation) {
                                controller.mediaUrls(answer)
                            }
                        }
                    }
                }
            }
        }
    }
    val mediaReportCurrent = rememberUpdatedState(reportDispatcher)
    // The WebView's listener and client are bound once in the factory; these holders keep the
    // callbacks they invoke current across recompositions.
    val reportCurrent = rememberUpdatedState(onReport)
    val respondCurrent = rememberUpdatedState(onRespond)
    val suggestCurrent = rememberUpdatedState(onSuggest)
    val failureCurrent = rememberUpdatedState(onFailure)
    val createdCurrent = rememberUpdatedState(onCreated)
    // Read only when the factory creates a WebView, so a later color change applies after
    // recreation.
    val hostSurface = CueColors.house.toArgb()
    val loadUrl = loadUrlFor(artifactUrl, chromeShell, seedLang)
    val interceptor = LocalAppGraph.current.offlineStore.interceptor
    // Bumped when the render process dies, which recreates the WebView.
    var generation by remember { mutableIntStateOf(0) }
    // Without document-start scripts and web-message listeners (an old WebView), the same bridge
    // rides a JavaScript interface named like the listener, and the script runs as each page starts.
    val nativeBridge = remember { deckBridgeSupported() }
    key(generation) {
        AndroidView(
            factory = { context ->
                WebView(context).apply {
                    // The bridge script and the page's postMessage traffic need JavaScript.
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    // The page never receives touches, so media playback cannot wait for a user
                    // gesture.
                    settings.mediaPlaybackRequiresUserGesture = false
                    setBackgroundColor(hostSurface)
                    overScrollMode = View.OVER_SCROLL_NEVER
                    isVerticalScrollBarEnabled = false
                    isHorizontalScrollBarEnabled = false
                    layoutDirection = View.LAYOUT_DIRECTION_LTR
                    isFocusable = false
                    isFocusableInTouchMode = false
                    isLongClickable = false
                    isHapticFeedbackEnabled = false
                    // Touches are consumed here and never reach the page.
                    setOnTouchListener { _, _ -> true }
                    webViewClient = object : WebViewClient() {
                        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                            if (!nativeBridge) view.evaluateJavascript(bridgeScript(appOrigin), null)
                        }

                        // Matched against the controller's current loaded URL at request time, not
                        // the URL at creation.
                        override fun shouldInterceptRequest(
                            view: WebView,
                            request: WebResourceRequest,
                        ): WebResourceResponse? = interceptor.intercept(request, controller.loadedUrl)

                        // True cancels the navigation. A null request URL is checked as an empty
                        // string.
                        override fun shouldOverrideUrlLoading(
                            view: WebView,
                            request: WebResourceRequest,
                        ): Boolean = !OfflineStoreLogic.navigationAllowed(
                            controller.loadedUrl,
                            request.url?.toString() ?: "",
                            request.isForMainFrame,
                        )

                        override fun onReceivedHttpError(
                            view: WebView,
                            request: WebResourceRequest,
                            errorResponse: WebResourceResponse,
                        ) {
                            // HTTP errors on subresources are not reported.
                            if (!request.isForMainFrame) return
                            failureCurrent.value(DeckWebViewFailure.HttpStatus(errorResponse.statusCode))
                        }

                        override fun onReceivedError(
                            view: WebView,
                            request: WebResourceRequest,
                            error: WebResourceError,
                        ) {
                            // Only a main-frame error for the URL currently loaded counts,
                            // compared without fragments. An error from a navigation that has
                            // since been replaced is ignored.
                            if (!request.isForMainFrame ||
                                withoutFragment(request.url.toString()) != withoutFragment(controller.loadedUrl)
                            ) return
                            failureCurrent.value(DeckWebViewFailure.LoadFailed(error.errorCode))
                        }

                        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                            // Bumping the key discards this WebView (onRelease destroys it) and
                            // builds a fresh one. Returning true reports the crash as handled, so
                            // the app process is not killed with the renderer.
                            generation += 1
                            failureCurrent.value(DeckWebViewFailure.ProcessTerminated)
                            return true
                        }
                    }
                    val handler = Handler(Looper.getMainLooper())
                    val relay = relay@{ data: String ->
                        val parsed = parseDeckMessage(data) ?: return@relay
                        // Hops to the main looper before touching callbacks or the controller. One
                        // FIFO handler keeps messages in arrival order.
                        handler.post {
                            when (parsed) {
                                is DeckBridgeMessage.Report -> {
                                    // The media dispatcher sees the report before the caller's
                                    // onReport, and the controller is notified last.
                                    mediaReportCurrent.value(parsed.payload)
                                    reportCurrent.value(parsed.payload)
                                    controller.onEngineReport()
                                }
                                is DeckBridgeMessage.Respond -> respondCurrent.value(parsed.json)
                                is DeckBridgeMessage.Suggest -> suggestCurrent.value(parsed.json)
                            }
                        }
                    }
                    if (nativeBridge) {
                        WebViewCompat.addWebMessageListener(this, "cueDeckReport", setOf("*")) { _, message, _, _, _ ->
                            message.data?.let(relay)
                        }
                        // Registered before the first load, so the bridge is present from the start
                        // of that document.
                        WebViewCompat.addDocumentStartJavaScript(this, bridgeScript(appOrigin), setOf("*"))
                    } else {
                        addJavascriptInterface(DeckReportInterface(relay), "cueDeckReport")
                    }
                    // The controller holds the WebView before loadTarget runs.
                    controller.webView = this
                    // The initial fragment is applied to this first load only.
                    controller.loadTarget(withFragment(loadUrl, initialFragment))
                    // Fires after the first load has started.
                    createdCurrent.value()
                }
            },
            modifier = modifier.background(CueColors.house),
            onRelease = { webView ->
                if (controller.webView === webView) controller.webView = null
                webView.destroy()
            },
            update = {
                if (withoutFragment(controller.loadedUrl) != loadUrl) {
                    // Reloads only when the URL minus its fragment differs, so a fragment change
                    // alone never reloads. The initial fragment is not reapplied on these loads.
                    controller.loadTarget(loadUrl)
                }
            },
        )
    }
}

/** The bridge's `cueDeckReport.postMessage(json)` as a JavaScript interface. */
private class DeckReportInterface(private val relay: (String) -> Unit) {
    @JavascriptInterface
    fun postMessage(data: String) = relay(data)
}

/** [target] with its fragment replaced by [fragment]; [target] unchanged when [fragment] is null/empty. */
fun withFragment(target: String, fragment: String?): String =
    if (fragment.isNullOrEmpty()) target else "${withoutFragment(target)}#$fragment"

/** [url] without its `#` fragment, or null for a null [url]. */
fun withoutFragment(url: String?): String? = url?.substringBefore('#')

// ---- Pure functions ----

/**
 * The report JSON tagged as `type: "deck:room"`, keeping every other field of the report.
 * Null when [json] is not a JSON object.
 */
fun roomPayload(json: String): String? {
    val obj = try {
        // A valid JSON array or primitive throws here as well, giving null.
        Json.parseToJsonElement(json).jsonObject
    } catch (e: Exception) {
        return null
    }
    // E.g. `{"type":"deck:report","slideIndex":2}` becomes `{"type":"deck:room","slideIndex":2}`.
    return buildJsonObject {
        put("type", "deck:room")
        obj.forEach { (k, v) ->
            if (k == "type") return@forEach // replaced by the fixed `deck:room` tag above
            put(k, v)
        }
    }.toString()
}

/** True when this WebView build supports both document-start scripts and web-message listeners,
 *  which the bridge needs. */
fun deckBridgeSupported(): Boolean =
    WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT) &&
        WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)

/** The loaded-page URL: the artifact URL as is when no shell chrome and no `lang` is needed, else
 *  with `?chrome=shell&nav=shell` and/or `?lang=`. */
fun loadUrlFor(artifactUrl: HttpUrl, chromeShell: Boolean, lang: String? = null): String {
    // An empty lang is treated the same as null.
    val effLang = lang?.takeIf { it.isNotEmpty() }
    // Nothing to add: the artifact URL string is returned untouched instead of being rebuilt.
    if (!chromeShell && effLang == null) return artifactUrl.toString()
    val builder = artifactUrl.newBuilder()
    if (chromeShell) {
        // setQueryParameter replaces any existing value. An artifact URL with `lang=en` and lang
        // "fr" ends up with only `lang=fr`.
        builder.setQueryParameter("chrome", "shell")
        builder.setQueryParameter("nav", "shell")
    }
    if (effLang != null) builder.setQueryParameter("lang", effLang)
    return builder.build().toString()
}

// ---- Message parsing (transport boundary) ----

/**
 * Parse a relayed bridge message into a typed [DeckBridgeMessage], or null to drop it.
 *
 * Messages are `{type, payload}` envelopes; a message without a string `type` is read as a bare
 * report. `deck:report`, `deck:respond` and `deck:suggest` need an object `payload`; anything else
 * or malformed input returns null.
 */
internal fun parseDeckMessage(raw: String): DeckBridgeMessage? {
    try {
        val obj = Json.parseToJsonElement(raw).jsonObject
        // A non-string `type` such as a number counts as absent, and the message is read as a bare
        // report. An object or array `type` throws and is dropped.
        val type = obj["type"]?.jsonPrimitive?.takeIf { it.isString }?.content
        // A `payload` that is present but not an object throws here, so the message is dropped,
        // even one that would otherwise be read as a bare report.
        val payload = obj["payload"]?.jsonObject
        when {
            type == null -> return parseDeckReport(raw)?.let { DeckBridgeMessage.Report(it) }
            // The payload object is re-serialized and parsed again by the same report mapper used
            // for bare reports.
            type == "deck:report" && payload != null -> return parseDeckReport(payload.toString())?.let { DeckBridgeMessage.Report(it) }
            type == "deck:respond" && payload != null -> return DeckBridgeMessage.Respond(payload.toString())
            type == "deck:suggest" && payload != null -> return DeckBridgeMessage.Suggest(payload.toString())
        }
    } catch (e: Exception) {
        // Malformed messages are dropped.
    }
    return null
}

// ---- Report mapping ----

/** Map a `deck:report` payload object to a [DeckReportPayload]. Missing fields take their
 *  defaults; non-object, non-JSON or structurally invalid input returns null. */
fun parseDeckReport(raw: String): DeckReportPayload? {
    return try {
        val obj = Json.parseToJsonElement(raw).jsonObject
        DeckReportPayload(
            slideIndex = intOf(obj, "slideIndex", 0),
            stepIndex = intOf(obj, "stepIndex", 0),
            stepCount = intOf(obj, "stepCount", 1).coerceAtLeast(1),
            count = intOf(obj, "count", 1).coerceAtLeast(1),
            lang = obj["lang"]?.jsonPrimitive?.takeIf { it.isString }?.content,
            asks = idsOf(obj, "asks"),
            reveals = idsOf(obj, "reveals"),
            inlineInput = idsOf(obj, "inlineInput"),
            sample = obj["sample"]?.jsonPrimitive?.booleanOrNull ?: false,
            caps = idsOf(obj, "caps"),
            tier = obj["tier"]?.jsonPrimitive?.takeIf { it.isString }?.content?.takeIf(MediaTiers::isTier),
            needsMediaUrls = obj["needsMediaUrls"]?.jsonPrimitive?.booleanOrNull ?: false,
            // Whether the report carries any of the slide-list fields.
            SLIDE_FIELDS.any { obj.containsKey(it) },
        )
    } catch (e: Exception) {
        // Any parse or mapping failure drops the report.
        null
    }
}

/** An integer field, accepting a fractional number truncated; [default] when absent or non-numeric. */
private fun intOf(obj: JsonObject, key: String, default: Int): Int {
    val prim = obj[key]?.jsonPrimitive ?: return default
    // A fractional number is truncated toward zero, e.g. 2.7 -> 2 and -1.5 -> -1. Doubles beyond
    // the Int range clamp to Int.MIN_VALUE/MAX_VALUE.
    return prim.intOrNull ?: prim.doubleOrNull?.toInt() ?: default
}

/** An id list: the non-empty strings of the array, empty when the field is not an array. */
private fun idsOf(obj: JsonObject, key: String): List<String> {
    val arr = obj[key] as? JsonArray ?: return emptyList()
    // Order and duplicates are kept; non-string elements and empty strings are dropped.
    return arr.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content?.takeIf { s -> s.isNotEmpty() } }
}

// ---- Script (transport; what the loaded page runs) ----

/** The origin of a URL as `scheme://host[:port]`, with the port omitted when it is the scheme's
 *  default. */
fun originString(url: HttpUrl): String {
    val base = "${url.scheme}://${url.host}"
    return if (url.port == HttpUrl.defaultPort(url.scheme)) base else "$base:${url.port}"
}

/**
 * The host bridge injected as a document-start script:
 *
 * - **SEND**: `window.postMessage` is wrapped so `deck:report` (reduced to its known fields),
 *   `deck:respond` and `deck:suggest` go to the `cueDeckReport` web-message listener as
 *   `{type, payload}`; every other message passes through unchanged.
 * - **RECEIVE**: `window.__cueDeliver(data)` dispatches a `message` event into the window tagged
 *   with the [appOrigin] origin and `source: window`.
 *
 * Errors on either side are swallowed.
 */
fun bridgeScript(appOrigin: HttpUrl): String {
    // Encoded as a JSON string literal, so the origin is embedded in the script already quoted and
    // escaped rather than spliced in raw.
    val declared = JsonPrimitive(originString(appOrigin)).toString()
    // The page side caps each id list at 64 strings and the tier at 16 characters before anything
    // crosses the bridge. `deck:respond` and `deck:suggest` send the whole message object, type
    // included, as the payload.
    return """
        (function () {
          var send = function (type, payload) {
            try {
              window.cueDeckReport.postMessage(JSON.stringify({ type: type, payload: payload }));
            } catch (err) {}
          };
          var ids = function (v) {
            if (!Array.isArray(v)) return undefined;
            var out = [];
            for (var i = 0; i < v.length && out.length < 64; i++) {
              if (typeof v[i] === 'string') out.push(v[i]);
            }
            return out;
          };
          var forward = function (d) {
            send('deck:report', {
              slideIndex: d.slideIndex, stepIndex: d.stepIndex,
              stepCount: d.stepCount, count: d.count, lang: d.lang,
              asks: ids(d.asks), reveals: ids(d.reveals), inlineInput: ids(d.inlineInput),
              sample: d.sample === true, caps: ids(d.caps),
              tier: typeof d.tier === 'string' ? d.tier.slice(0, 16) : undefined,
              needsMediaUrls: d.needsMediaUrls === true
            });
          };
          var original = window.postMessage.bind(window);
          window.postMessage = function (data, targetOrigin, transfer) {
            if (data && data.type === 'deck:report') { forward(data); return; }
            if (data && (data.type === 'deck:respond' || data.type === 'deck:suggest')) {
              send(data.type, data); return;
            }
            try { original(data, targetOrigin, transfer); } catch (err) {}
          };
          window.__cueDeliver = function (data) {
            try {
              window.dispatchEvent(new MessageEvent('message', {
                data: data, origin: $declared, source: window
              }));
            } catch (err) {}
          };
        })();
    """.trimIndent()
}
