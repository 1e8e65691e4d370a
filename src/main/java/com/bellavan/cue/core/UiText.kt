package com.bellavan.cue.core

import android.content.Context
import android.text.format.DateFormat
import androidx.annotation.PluralsRes
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import java.text.SimpleDateFormat
import java.time.ZoneId
import java.util.Date
import java.util.TimeZone

/**
 * Reason: UI text resolved against a [Context] on demand. A string-resource reference
 * forwards its format args lazily: on [resolve] a nested [UiText] arg is resolved
 * recursively in the current locale; scalar args pass through unchanged.
 */
sealed interface UiText {
    data class Raw(val text: String) : UiText
    class Res(@StringRes val id: Int, vararg val args: Any) : UiText {
        /**
         * Compares args by content; a data class would compare the vararg array by reference.
         */
        override fun equals(other: Any?) = other is Res && other.id == id && other.args.contentEquals(args)
        override fun hashCode() = 31 * id + args.contentHashCode()
        override fun toString() = "UiText.Res($id, ${args.toList()})"
    }
    /**
     * Reason: epoch milliseconds + a CLDR SKELETON (e.g. [DAY_MONTH] = "dMMM") resolved
     * via [DateFormat.getBestDateTimePattern] for the UI locale, interpreted in [zone].
     * Unlike a hand-written pattern, the order and separators of the rendered text
     * follow the locale. A plain data class so equality stays structural.
     */
    data class DateTime(
        val epochMs: Long,
        val skeleton: String,
        val zone: ZoneId = ZoneId.systemDefault(),
    ) : UiText {
        // 'j' in the skeleton becomes 'H' or 'h' per the device's 24-hour setting.
        fun format(context: Context): String {
            val locale = context.uiLocale
            val hourChar = if (DateFormat.is24HourFormat(context)) 'H' else 'h'
            // Every 'j' is replaced, so "dMMMjm" with the 24-hour setting asks for "dMMMHm".
            val pattern = DateFormat.getBestDateTimePattern(locale, skeleton.replace('j', hourChar))
            val formatter = SimpleDateFormat(pattern, locale)
            // Without this the formatter uses the device's default time zone rather than [zone].
            formatter.timeZone = TimeZone.getTimeZone(zone)
            return formatter.format(Date(epochMs))
        }

        companion object {
            /** "11:30" (12/24h from the device setting), zone-aware. */
            const val TIME = "jm"

            /** "Sun 23:00", locale-ordered weekday + time (12/24h from the device setting). */
            const val WEEKDAY_TIME = "EEEjm"

            /** "23 May, 16:00" (12/24h from the device setting). */
            const val DAY_MONTH_TIME = "dMMMjm"

            /** "23 May" */
            const val DAY_MONTH = "dMMM"
        }
    }

    /** Reason: joins the resolved parts with a newline. */
    data class Lines(val parts: List<UiText>) : UiText

    /**
     * Reason: a quantity-string resource forwarded lazily, exactly like [Res] — a
     * [UiText] in [args] resolves to the current-locale text on resolve.
     */
    class Plural(@PluralsRes val id: Int, val count: Int, vararg val args: Any) : UiText {
        /**
         * Args are compared by content for the same reason as in [Res].
         */
        override fun equals(other: Any?) = other is Plural && other.id == id && other.count == count &&
            other.args.contentEquals(args)
        /**
         * Mixes id, count and array content so equal instances share a hash.
         */
        override fun hashCode() = 31 * (31 * id + count) + args.contentHashCode()
        override fun toString() = "UiText.Plural($id, $count, ${args.toList()})"
    }

    fun resolve(context: Context): String = when (this) {
        is Raw -> text
        is Lines -> parts.joinToString("\n") { it.resolve(context) }
        is DateTime -> format(context)
        is Res -> if (args.isEmpty()) context.getString(id) else context.getString(id, *resolved(context, args))
        is Plural -> context.resources.getQuantityString(id, count, *resolved(context, args))
    }

    /**
     * Reason: resolves against [LocalContext] inside a composition, so a configuration
     * change recomposes every consumer with the new resources.
     */
    @Composable
    fun resolve(): String = resolve(LocalContext.current)

    companion object {
        /** Reason: wraps non-blank [text] as [Raw]; null or blank gives null, so callers can chain with ?:. */
        fun raw(text: String?): UiText? = text?.takeIf { it.isNotBlank() }?.let { Raw(it) }

        // Typed Array<Any?> so the result can be spread into the vararg format arguments.
        private fun resolved(context: Context, args: Array<out Any>): Array<Any?> = Array<Any?>(args.size) { i ->
            when (val arg = args[i]) {
                // Reason: a nested UiText renders through its own resolve; scalars pass through unchanged.
                is UiText -> arg.resolve(context)
                else -> arg
            }
        }
    }
}
