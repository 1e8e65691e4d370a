package com.bellavan.cue.ui.viewer

import com.bellavan.cue.core.AccountLanguage
import com.bellavan.cue.core.CueApiException
import com.bellavan.cue.core.CueLinks
import okhttp3.HttpUrl
import java.util.Locale

/**
 * Pure, Android-free decision helpers for the deck viewer. Keeping the tap-zone / surface /
 * gate / language decisions as pure Kotlin (no Compose, no Android) means they're unit-testable
 * on the JVM.
 */
object DeckViewerLogic {

    /**
     * Which in-app action a tap zone maps to, parameterised by the tapped x as a fraction of the
     * surface width. A non-finite fraction goes forward.
     *
     * Landscape: the left 30% goes back, the middle (up to 70%) toggles the chrome, the rest
     * forward. Portrait: the left 35% goes back, the rest forward.
     */
    fun zoneAction(fractionX: Double, isLandscape: Boolean): ZoneAction {
        // Without this guard, negative infinity would go Back. NaN would already fall through to
        // Forward, since every comparison with it is false.
        if (!fractionX.isFinite()) return ZoneAction.Forward
        if (isLandscape) {
            return when {
                fractionX < 0.3 -> ZoneAction.Back
                // Bounds are exclusive on the left: 0.3 toggles the chrome and 0.7 goes forward.
                fractionX < 0.7 -> ZoneAction.ToggleChrome
                else -> ZoneAction.Forward
            }
        }
        // Exactly 0.35 goes forward.
        return if (fractionX < 0.35) ZoneAction.Back else ZoneAction.Forward
    }

    enum class ZoneAction { Back, Forward, ToggleChrome }

    /** Map a zone tap to a page delta; `null` when the tap doesn't navigate (chrome toggle). */
    fun navDelta(action: ZoneAction): Int? = when (action) {
        ZoneAction.Back -> -1
        ZoneAction.Forward -> +1
        ZoneAction.ToggleChrome -> null
    }

    /**
     * The language the viewer requests, tried in order:
     * 1. [reportLang]  — the report's own language, if non-empty.
     * 2. The user's AccountLanguage preference ([accountLang]), matched against [languages].
     * 3. [defaultLang] — the deck's default language, if non-empty.
     * 4. The first entry of [languages].
     *
     * @param accountLang raw persisted choice; defaulted to null so callers without account
     *   context skip that step.
     */
    fun activeLang(
        reportLang: String?,
        defaultLang: String?,
        languages: List<String>,
        accountLang: String? = null,
    ): String? {
        // An empty report language falls through instead of returning "".
        reportLang?.takeIf { it.isNotEmpty() }?.let { return it }
        AccountLanguage.matchLang(accountLang, languages)?.let { return it }
        defaultLang?.takeIf { it.isNotEmpty() }?.let { return it }
        // Returns null only when no step matched and the list is empty.
        return languages.firstOrNull()
    }

    /** Which surface the viewer renders: the native slide deck, the in-app draft preview, or the web fallback. */
    enum class Surface { Native, DraftPreview, Fallback }

    /**
     * The surface the viewer renders for an artifact, decided from the report + artifact detail.
     *
     * - `document` (any case)     → [Surface.Fallback] (prose, not slides — no native renderer).
     * - no artifact detail        → [Surface.Fallback] (nothing to render in-app).
     * - published + has artifact  → [Surface.Native].
     * - anything else (a draft)   → [Surface.DraftPreview].
     */
    fun surface(kind: String?, isPublished: Boolean, hasArtifactUrl: Boolean, hasDetail: Boolean): Surface = when {
        // Checked first, so a document always falls back, even when it is published and has an
        // artifact URL.
        kind?.lowercase(Locale.ROOT) == "document" -> Surface.Fallback
        !hasDetail -> Surface.Fallback
        // Published without an artifact URL falls to DraftPreview, not Fallback.
        isPublished && hasArtifactUrl -> Surface.Native
        else -> Surface.DraftPreview
    }

    /**
     * For a 403, the backend reason buckets that the web viewer can resolve (door / terms-required).
     */
    val WEB_GATE_REASONS = setOf("door", "terms-required")

    /**
     * If [error] is a 403 whose reason is one of [WEB_GATE_REASONS], the web view URL to open;
     * else null.
     */
    fun webGateUrl(error: Throwable, appOrigin: HttpUrl, deckId: String): HttpUrl? {
        val e = error as? CueApiException ?: return null
        // Any other error type, or a 403 with another reason, yields null. The caller then handles
        // it as an ordinary error.
        return if (e.status == 403 && e.reason in WEB_GATE_REASONS) CueLinks.view(appOrigin, deckId, null, null) else null
    }

    /** Show the language switcher only when there's a real choice among ≥2 languages. */
    fun showLanguageMenu(languageCount: Int): Boolean = languageCount > 1
}
