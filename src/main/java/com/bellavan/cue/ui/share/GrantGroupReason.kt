package com.bellavan.cue.ui.share

import kotlinx.serialization.Serializable

// Every field has a default, so a row that lacks any of them still decodes.
@Serializable
data class GrantGroupReason(
    val groupId: String = "",
    val name: String = "",
    val teamName: String? = null,
    val everyone: Boolean = false,
    val rung: String? = null,
    val canPresent: Boolean = false,
    val canFork: Boolean = false,
    val hideNotes: Boolean = false,
    val presentUntil: String? = null,
) {
    fun label(everyoneName: String): String {
        // When everyone is set, name is ignored in favour of the caller's everyoneName.
        val who = if (everyone) everyoneName else name
        // An empty teamName counts as absent, so no bare separator appears; "Ops" with "Design"
        // gives "Ops · Design".
        return if (!teamName.isNullOrEmpty()) "$teamName · $who" else who
    }
}
