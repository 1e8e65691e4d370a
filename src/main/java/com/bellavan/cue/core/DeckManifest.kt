package com.bellavan.cue.core

import kotlinx.serialization.Serializable

// `asks` and `hidden` are read and written through their own custom serializers.
@Serializable
data class DeckManifest(
    val navTitles: List<@Serializable(with = LocalizedStringSerializer::class) LocalizedString> = emptyList(),
    val notes: List<@Serializable(with = LocalizedStringSerializer::class) LocalizedString> = emptyList(),
    val defaultLang: String? = null,
    val languages: List<String> = emptyList(),
    @Serializable(with = AsksMapSerializer::class)
    val asks: Map<String, AskSpec> = emptyMap(),
    @Serializable(with = HiddenFlagsSerializer::class)
    val hidden: List<Boolean> = emptyList(),
)
