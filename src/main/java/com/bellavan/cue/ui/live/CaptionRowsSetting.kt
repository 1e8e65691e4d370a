package com.bellavan.cue.ui.live

import com.bellavan.cue.R
import com.bellavan.cue.core.UiText

/**
 * How many caption rows the Live overlay reserves. [raw] is the persisted
 * value stored under [STORAGE_KEY]; [title] is the picker label.
 */
enum class CaptionRowsSetting(val raw: String, val title: UiText) {
    /**
     * The raw strings are the stored values, so renaming one makes existing saved choices decode
     * as Auto through of().
     */
    Auto("auto", UiText.Res(R.string.live_caption_rows_auto)),
    One("one", UiText.Plural(R.plurals.live_caption_rows_lines, 1, 1)),
    Two("two", UiText.Plural(R.plurals.live_caption_rows_lines, 2, 2)),
    Off("off", UiText.Res(R.string.live_caption_rows_off));

    /**
     * Rows reserved at the bottom of the viewport. `0` == no band.
     * `landscape` only affects AUTO (one row in landscape, two otherwise);
     * explicit ONE/TWO are orientation-independent.
     */
    fun rows(landscape: Boolean): Int = when (this) {
        // Only Auto depends on orientation: one row in landscape, two otherwise.
        Auto -> if (landscape) 1 else 2
        One -> 1
        Two -> 2
        Off -> 0
    }

    companion object {
        /** Preference key the setting is persisted under. */
        const val STORAGE_KEY: String = "live.captionRows"

        /** Lenient decode: unknown / null → AUTO. */
        fun of(raw: String?): CaptionRowsSetting = entries.find { it.raw == raw } ?: Auto
    }
}
