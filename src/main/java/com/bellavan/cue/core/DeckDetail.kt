package com.bellavan.cue.core

import kotlinx.serialization.Serializable
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * A full deck with its manifest + version history.
 */
@Serializable
data class DeckDetail(
    val id: String,
    val kind: String? = null,
    val status: String? = null,
    val access: String? = null,
    val shareToken: String? = null,
    val shareCredentialStatus: String? = null,
    val title: LocalizedString? = null,
    val slug: String? = null,
    val manifest: DeckManifest? = null,
    val versions: List<DeckVersion> = emptyList(),
) {
    val slideCount: Int get() {
        val n = maxOf(manifest?.navTitles?.size ?: 0, manifest?.notes?.size ?: 0)
        // Takes the longer of the title and note lists, with a floor of 1 so a deck always has one
        // slide: 3 titles and 5 notes give 5, and no manifest gives 1.
        return if (n > 0) n else 1
    }

    /**
     * A null status counts as unpublished; case is ignored.
     */
    val isPublished: Boolean get() = (status ?: "").lowercase() == "published"

    /** Artifact URL of the newest version, or null if it is missing or unparseable. */
    val latestArtifactUrl: HttpUrl? get() = versions.lastOrNull()?.artifactUrl?.toHttpUrlOrNull()

    /**
     * Only the newest version's URL counts, whatever the status.
     */
    val hasPublishedVersion: Boolean get() = latestArtifactUrl != null

    fun titleText(lang: String? = null): String? {
        val t = title?.text(lang, manifest?.defaultLang)
        // An empty title becomes null.
        return if (t.isNullOrEmpty()) null else t
    }

    /** The per-slide presenter note for slide index `at`, or null if absent. */
    fun note(at: Int): LocalizedString? {
        val notes = manifest?.notes ?: return null
        if (at !in notes.indices) return null
        return notes[at].takeIf { !it.isEmpty }
    }
}
