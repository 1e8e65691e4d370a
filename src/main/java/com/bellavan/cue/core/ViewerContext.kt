package com.bellavan.cue.core

import okhttp3.HttpUrl

/**
 * What the viewer shell needs to know about a just-fetched deck: the resolved copy-language list,
 * the viewer tier, and a shared URL, independent of how the viewer renders.
 *
 * `slideCount` is the length shown before the first render (null = unknown).
 *
 * [canSave] is whether the signed-in viewer may save/clone this deck; [saved] whether they
 * already have. Both are always false for the owner tier.
 *
 * [shareUrl] is the canonical shareable URL; in owner tier it is built from the deck's access
 * and share token.
 *
 * [isOwner] is the derived role gate: true only for the owner tier.
 */
data class ViewerContext(
    val title: String,
    val languages: List<String>,
    val defaultLang: String?,
    val slideCount: Int?,
    val tier: String,
    val canSave: Boolean,
    val saved: Boolean,
    /** Whether the signed-in viewer may report a bug for this deck. */
    val canReport: Boolean,
    /** Whether the deck has any talks. */
    val hasTalks: Boolean,
    val shareUrl: HttpUrl,
    /**
     * The capability credentials the viewer's arrival carried. [ViewerCredentials.NONE] for owner
     * arrivals.
     */
    val credentials: ViewerCredentials = ViewerCredentials.NONE,
    /** The deck's asks, keyed by id. */
    val asks: Map<String, AskSpec> = emptyMap(),
    /** Per-slide author nav-title override; empty when absent. */
    val navTitles: List<LocalizedString> = emptyList(),
    /** Per-slide hidden flag; empty when absent. */
    val hidden: List<Boolean> = emptyList(),
) {
    /** Whether the viewer holds the owner tier. */
    val isOwner: Boolean get() = tier == OWNER

    companion object {
        const val OWNER = "owner"

        /** Owner tier: the workspace owns the deck. */
        fun owner(
            deck: Deck,
            detail: DeckDetail?,
            title: String,
            languages: List<String>,
            slideCount: Int?,
            appOrigin: HttpUrl,
        ): ViewerContext {
            val defaultLang = detail?.manifest?.defaultLang
            return ViewerContext(
                title = title,
                languages = languages,
                defaultLang = defaultLang,
                slideCount = slideCount,
                tier = OWNER,
                canSave = false,
                saved = false,
                // The owner tier never gets the can-report flag.
                canReport = false,
                hasTalks = false,
                shareUrl = CueLinks.view(appOrigin, deck.id, detail?.access, detail?.shareToken),
                asks = detail?.manifest?.asks ?: emptyMap(),
                navTitles = detail?.manifest?.navTitles ?: emptyList(),
                hidden = detail?.manifest?.hidden ?: emptyList(),
            )
        }

        /**
         * Public / share-link tier, derived from a [ViewerBundle]; a missing tier reads as "public".
         * [arrivedOn] is the exact URL the deep link carried, kept as the share URL; when null the
         * share URL is derived from the configured origin and the deck id alone.
         */
        fun fromBundle(
            bundle: ViewerBundle,
            deck: Deck,
            appOrigin: HttpUrl,
            arrivedOn: HttpUrl?,
            credentials: ViewerCredentials,
        ): ViewerContext =
            ViewerContext(
                title = bundle.title?.takeIf { it.isNotEmpty() } ?: deck.title,
                languages = bundle.languages,
                defaultLang = bundle.defaultLang,
                slideCount = bundle.slideCount,
                tier = bundle.tier ?: "public",
                canSave = bundle.canSave,
                saved = bundle.saved,
                canReport = bundle.canReport,
                hasTalks = bundle.hasTalks,
                shareUrl = arrivedOn
                    ?: CueLinks.view(appOrigin, deck.id, null, null),
                credentials = credentials,
                asks = bundle.asks,
                navTitles = bundle.navTitles,
                hidden = bundle.hidden,
            )
    }
}
