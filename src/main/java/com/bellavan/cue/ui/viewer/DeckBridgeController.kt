/*
 * Feeds JSON messages into a deck page loaded in a WebView by calling window.__cueDeliver. Each
 * load resets the engine flag and the move buffer. Until the page's engine reports, nav and goto
 * moves are buffered. All other messages are delivered at once.
 */
package com.bellavan.cue.ui.viewer

import android.webkit.WebView
import com.bellavan.cue.core.DeckMediaUrls
import com.bellavan.cue.core.MediaTiers
import com.bellavan.cue.core.deckTierEnvelope
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.HttpUrl

internal class DeckBridgeController {

    /**
     * Holds the last loaded target; reload replays it, and does nothing while this is still null.
     */
    var loadedUrl: String? = null
        private set

    var documentGeneration: Int = 0
        private set

    var webView: WebView? = null

    private val pendingMoves = ArrayList<String>()

    var engineReported: Boolean = false
        private set

    fun load(url: HttpUrl, chromeShell: Boolean = false, lang: String? = null) {
        loadTarget(loadUrlFor(url, chromeShell, lang))
    }

    fun reload() {
        loadedUrl?.let { loadTarget(it) }
    }

    internal fun loadTarget(target: String) {
        loadedUrl = target
        // Every load bumps this, including reload, so each document gets a new number.
        documentGeneration += 1

        engineReported = false
        // Clearing here keeps moves queued for the previous document from replaying into the new
        // one.
        pendingMoves.clear()

        webView?.loadUrl(target)
    }

    internal fun pendingMovesSnapshot(): List<String> = pendingMoves.toList()

    internal fun onEngineReport() {
        // Only the first report after a load flushes the buffer; later reports are ignored until
        // loadTarget resets the flag.
        if (engineReported) return
        engineReported = true
        val buffered = pendingMoves.toList()
        pendingMoves.clear()
        for (json in buffered) deliver(json)
    }

    fun mediaUrls(answer: DeckMediaUrls) {
        deliver(answer.envelope())
    }

    fun pinTier(tier: String) {
        // Tier names that MediaTiers rejects are dropped silently.
        if (!MediaTiers.isTier(tier)) return
        deliver(deckTierEnvelope(tier))
    }

    fun nav(delta: Int) {
        move("""{"type":"deck:nav","delta":$delta}""")
    }

    fun goto(slideIndex: Int, stepIndex: Int) {
        move("""{"type":"deck:goto","slideIndex":$slideIndex,"stepIndex":$stepIndex}""")
    }

    fun setLang(lang: String) {
        // JsonPrimitive quotes and escapes lang, so the value is a valid JSON string literal.
        deliver("""{"type":"deck:lang","lang":${JsonPrimitive(lang)}}""")
    }

    fun room(json: String) {
        // If roomPayload returns null, nothing is delivered.
        val envelope = roomPayload(json) ?: return
        deliver(envelope)
    }

    private fun move(json: String) {
        if (engineReported) {
            deliver(json)
            return
        }
        // With 16 moves buffered, a 17th removes the oldest, so the count stays at 16.
        if (pendingMoves.size >= MAX_PENDING_MOVES) {
            // Until the engine reports, keep only the most recent moves.
            pendingMoves.removeAt(0)
        }
        pendingMoves.add(json)
    }

    private fun deliver(json: String) {
        // The json text is spliced raw into the script, so it must be a valid JavaScript
        // expression; nothing happens without a WebView.
        webView?.evaluateJavascript("window.__cueDeliver($json);", null)
    }

    private companion object {

        const val MAX_PENDING_MOVES = 16
    }
}
