/*
 * Carries one viewer payload as an immutable value for kotlinx.serialization; every property has a
 * default, so input lacking a key decodes to that default instead of failing.
 */
package com.bellavan.cue.core

import kotlinx.serialization.Serializable

/**
 * asks, navTitles, hidden and sourceIndex go through their own serializers rather than the
 * generated ones; sourceIndex defaults to null, not an empty list.
 */
@Serializable
data class ViewerBundle(
    val url: String = "",
    val title: String? = null,
    val kind: String? = null,
    val languages: List<String> = emptyList(),
    val defaultLang: String? = null,
    val slideCount: Int? = null,
    val tier: String? = null,
    val canSave: Boolean = false,
    val saved: Boolean = false,
    val canReport: Boolean = false,
    val collectable: Boolean = false,
    val hasTalks: Boolean = false,
    @Serializable(AsksMapSerializer::class)
    val asks: Map<String, AskSpec> = emptyMap(),
    @Serializable(NavTitlesSerializer::class)
    val navTitles: List<LocalizedString> = emptyList(),
    @Serializable(HiddenFlagsSerializer::class)
    val hidden: List<Boolean> = emptyList(),
    @Serializable(SourceIndexSerializer::class)
    val sourceIndex: List<Int>? = null,
)
