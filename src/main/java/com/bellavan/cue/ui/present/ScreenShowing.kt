package com.bellavan.cue.ui.present

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * What a screen reported it was showing.
 */
data class ScreenShowing(
    val kind: String = "",
    val deckId: String? = null,
    val deckTitle: String? = null,
    val slide: Int? = null,
    val slideCount: Int? = null,
    val thumbUrl: String? = null,
    val at: String? = null,
) {
    companion object {
        // `kind` vocabulary.
        const val BLANK = "blank"

        const val LIVE = "live"

        const val PAIRING = "pairing"

        const val IDLE = "idle"

        const val HOLD = "hold"

        const val FIRSTRUN = "firstrun"

        const val BADGE = "badge"

        /** Hand-rolled lenient parser: anything but a JSON object yields
         *  `null`; empty strings read as absent; numbers must be finite and
         *  non-negative (string-typed numbers are rejected) and are truncated;
         *  a non-positive `slideCount` is dropped. `kind` is a plain string,
         *  so unknown values pass through. */
        fun fromJson(element: JsonElement?): ScreenShowing? {
            // Arrays, primitives and JSON null all yield null rather than an empty report.
            val obj = element as? JsonObject ?: return null
            fun stringOf(key: String): String? {
                val primitive = obj[key] as? JsonPrimitive ?: return null
                // JsonNull is a JsonPrimitive whose content is the text "null", so it must be
                // excluded before reading content.
                if (primitive is JsonNull) return null
                // Numbers and booleans are not rejected; they come back as their literal text,
                // e.g. 3 gives "3".
                return primitive.content.takeIf { it.isNotEmpty() }
            }
            fun intOf(key: String): Int? {
                val primitive = obj[key] as? JsonPrimitive ?: return null
                if (primitive is JsonNull) return null
                if (primitive.isString) return null  // a JSON string is not a number here
                // Fractions truncate ("2.9" gives 2), and values beyond Int range saturate at
                // Int.MAX_VALUE.
                val number = primitive.content.toDoubleOrNull() ?: return null
                if (!number.isFinite() || number < 0) return null
                return number.toInt()  // truncation
            }
            // Only the count must be positive: slideCount 0 becomes null, while slide 0 is kept.
            val slideCount = intOf("slideCount").takeIf { (it ?: 0) > 0 }
            return ScreenShowing(
                kind = stringOf("kind").orEmpty(),
                deckId = stringOf("deckId"),
                deckTitle = stringOf("deckTitle"),
                slide = intOf("slide"),
                slideCount = slideCount,
                thumbUrl = stringOf("thumbUrl"),
                at = stringOf("at"),
            )
        }
    }
}
