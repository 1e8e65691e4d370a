package com.bellavan.cue.core

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** A room's spoken language and the caption languages it lists. */
data class RoomCaptionLangs(
    val spoken: String?,
    /** Language codes listed by the room. */
    val langs: List<String>,
) {
    /** The spoken language first, then the listed languages, without duplicates. */
    val languages: List<String>
        get() = buildList {
            spoken?.let { add(it) }
            // Checks against the list built so far, so a code repeated or equal to spoken is added
            // once. Example: spoken "de", langs [en, de, en] gives [de, en].
            langs.forEach { if (it !in this) add(it) }
        }

    companion object {
        fun parse(raw: JsonElement?): RoomCaptionLangs? {
            val obj = raw as? JsonObject ?: return null
            // A missing, non-string or badly shaped spoken code becomes null rather than rejecting
            // the whole object. Bad langs entries are dropped one by one.
            val spoken = (obj["spoken"] as? JsonPrimitive)?.takeIf { it.isString }?.content
                ?.takeIf { CaptionCatalogueLogic.isCodeShape(it) }
            val langs = ((obj["langs"] as? JsonArray) ?: emptyList<JsonElement>())
                .mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }
                .filter { CaptionCatalogueLogic.isCodeShape(it) }
            // Null only when nothing usable remains, which sends viewerLanguages to the builtins.
            if (spoken == null && langs.isEmpty()) return null
            return RoomCaptionLangs(spoken, langs)
        }

        /**
         * What the viewer may choose: the room's own languages, or the builtins when the room
         * is missing or returned none, so the list is never empty.
         */
        fun viewerLanguages(room: RoomCaptionLangs?): List<String> =
            room?.languages?.takeIf { it.isNotEmpty() } ?: CaptionCatalogueLogic.BUILTIN_CODES
    }
}
