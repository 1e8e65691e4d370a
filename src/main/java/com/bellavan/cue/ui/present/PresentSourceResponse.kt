/*
 * Holds one deck's presentation data, with defaults so absent fields decode as empty values, and
 * adapts it to two core shapes. toDetail builds a DeckDetail with one published version, taking
 * missing id and the kind from the given Deck; slideList builds a PresenterSlideList from titles,
 * hidden flags and slide source indices.
 */
package com.bellavan.cue.ui.present

import com.bellavan.cue.core.AskSpec
import com.bellavan.cue.core.AsksMapSerializer
import com.bellavan.cue.core.Deck
import com.bellavan.cue.core.DeckDetail
import com.bellavan.cue.core.DeckManifest
import com.bellavan.cue.core.DeckVersion
import com.bellavan.cue.core.HiddenFlagsSerializer
import com.bellavan.cue.core.LocalizedString
import com.bellavan.cue.core.LocalizedStringSerializer
import com.bellavan.cue.core.NavTitlesSerializer
import kotlinx.serialization.Serializable

/**
 * Custom serializers decode navTitles, hidden, asks and each notes entry.
 */
@Serializable
data class PresentSourceResponse(
    val deckId: String = "",
    val presentationId: String = "",
    val versionId: String = "",
    val role: String = "",
    val artifactUrl: String = "",
    val title: String = "",
    val slideCount: Int = 0,
    @Serializable(with = NavTitlesSerializer::class) val navTitles: List<LocalizedString> = emptyList(),
    @Serializable(with = HiddenFlagsSerializer::class)
    val hidden: List<Boolean> = emptyList(),
    val slides: List<PresentSourceSlide> = emptyList(),
    val languages: List<String> = emptyList(),
    val defaultLang: String? = null,
    @Serializable(with = AsksMapSerializer::class) val asks: Map<String, AskSpec> = emptyMap(),
    val notes: List<@Serializable(with = LocalizedStringSerializer::class) LocalizedString>? = null,
    val hideNotes: Boolean = false,
    val thumbs: Boolean = false,
    val canCaption: Boolean = false,
) {
    /** Adapts this response to the core DeckDetail shape. */
    fun toDetail(deck: Deck): DeckDetail {
        // With no navTitles, one empty LocalizedString is made per slide, so slideCount 3 gives
        // three entries and a negative count gives none.
        val effNav = if (navTitles.isNotEmpty()) navTitles
        else List(slideCount.coerceAtLeast(0)) { LocalizedString(emptyMap()) }
        val manifest = DeckManifest(
            navTitles = effNav,
            notes = notes ?: emptyList(),
            defaultLang = defaultLang,
            languages = languages,
            asks = asks,
            hidden = hidden,
        )
        // An empty versionId becomes a null id.
        val ver = DeckVersion(id = versionId.ifEmpty { null }, artifactUrl = artifactUrl)
        // A non-empty title is stored under the key "" of a LocalizedString; an empty one yields
        // null.
        val title = if (this.title.isEmpty()) null
        else com.bellavan.cue.core.LocalizedString(mapOf("" to this.title))
        // An empty deckId falls back to deck.id.
        return DeckDetail(
            id = deckId.ifEmpty { deck.id },
            kind = deck.kind,
            status = "published",
            manifest = manifest,
            versions = listOf(ver),
            title = title,
        )
    }

    /**
     * sourceOrder is null, not an empty list, when slides is empty.
     */
    fun slideList(): PresenterSlideList = PresenterSlideList(
        navTitles = navTitles,
        hidden = hidden,
        defaultLang = defaultLang,
        sourceOrder = slides.map { it.sourceIndex }.ifEmpty { null },
        thumbs = thumbs,
    )
}
