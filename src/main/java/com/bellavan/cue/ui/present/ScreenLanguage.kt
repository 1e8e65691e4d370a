package com.bellavan.cue.ui.present

import com.bellavan.cue.R
import com.bellavan.cue.core.CaptionCatalogueLogic
import com.bellavan.cue.core.LanguageNames
import com.bellavan.cue.core.UiText
import com.bellavan.cue.core.UserFacingError

/**
 * Pure logic for the per-screen live-language picker: the option set, the
 * caption-scope mismatch warning, the default label, the hint copy, the live
 * pending-first value and the error mapping. Every function is stateless.
 */
object ScreenLanguage {

    /**
     * A caption-scope mismatch between the screen language and the Talk's captions.
     */
    data class CaptionMismatch(
        /** The selected (screen) language code, e.g. `ko-KR`. */
        val screenLang: String,
        /**
         * An offerable caption language covering the screen language, suggested
         * to add. `null` when none covers it.
         */
        val addCode: String?
    )

    /** The label for the localized `(default)` option. */
    val defaultTitle: UiText = UiText.Res(R.string.present_screen_lang_default)

    /**
     * The picker's option `value`s, in order: the deck's non-empty, distinct
     * `deckLanguages` first, then the `captionLanguages` that the deck set
     * doesn't already cover (by **base code** — `en-US` and `en-GB` are one option).
     * `captionLanguages` defaults to the built-in caption codes.
     */
    fun options(
        deckLanguages: List<String>,
        captionLanguages: List<String> = CaptionCatalogueLogic.BUILTIN_CODES
    ): List<String> {
        val options = mutableListOf<String>()
        val seen = mutableSetOf<String>()
        for (code in deckLanguages) {
            // `seen.add` returns false for a repeat, so exact duplicates are dropped while the
            // first position is kept; the comparison is case-sensitive.
            if (code.isEmpty() || !seen.add(code)) continue
            options.add(code)
        }
        /**
         * The base set comes from deck options only and doesn't grow in the next loop, so two
         * caption codes sharing a base (`en-US`, `en-GB`) both appear when the deck has no
         * English.
         */
        val base = options.map(LanguageNames::baseCode).toSet()
        for (code in captionLanguages) {
            if (base.contains(LanguageNames.baseCode(code))) continue
            if (seen.add(code)) options.add(code)
        }
        return options
    }

    /**
     * The option `value` matching a stored/pending language. Matches exactly
     * first, then case-insensitively (`ko-kr` → `ko-KR`), then by **base code**, so
     * storing the generic `ko` still matches the `ko-KR` row. Unknown
     * codes and the empty value are returned unchanged.
     */
    fun resolve(value: String, options: List<String>): String {
        // Returned early so the empty default is never matched to a real option.
        if (value.isEmpty()) return value
        options.firstOrNull { it == value }?.let { return it }
        options.firstOrNull { it.equals(value, ignoreCase = true) }?.let { return it }
        val base = LanguageNames.baseCode(value)
        // The first base match in list order wins, so deck rows beat caption rows: `ko` against
        // `[en, ko-KR]` gives `ko-KR`.
        options.firstOrNull { LanguageNames.baseCode(it) == base }?.let { return it }
        return value
    }

    /**
     * The display label for an option value — the [defaultTitle] for the empty
     * `(default)` value, else the human language label.
     */
    fun title(value: String): UiText =
        if (value.isEmpty()) defaultTitle else UiText.Raw(LanguageNames.label(value))

    /**
     * The "not in this deck" hint shown when the selected (non-empty) value is one
     * the deck wasn't translated into — or `null` when there's nothing to explain:
     * the `(default)` is selected, the deck has no known language list, or the
     * selection matches a deck language by base code.
     */
    fun hint(selected: String, deckLanguages: List<String>): UiText? {
        if (selected.isEmpty()) return null
        if (deckLanguages.isEmpty()) return null
        val base = LanguageNames.baseCode(selected)
        val inDeck = deckLanguages.any { LanguageNames.baseCode(it) == base }
        if (inDeck) return null
        return UiText.Res(R.string.present_screen_lang_hint, LanguageNames.label(selected))
    }

    /**
     * The inline help line shown under the picker while the default is selected,
     * else `null`.
     */
    fun defaultHelp(selected: String): UiText? =
        if (selected.isEmpty()) {
            UiText.Res(R.string.present_screen_lang_default_help)
        } else {
            null
        }

    /**
     * The one-line caption-scope mismatch warning, or `null` when no mismatch
     * applies. Suppressed when nothing is selected, captions aren't allowed, the
     * Talk isn't known, the selection matches the `spoken` language by base code,
     * or an `offered` code already covers it. `offerable` is used only to phrase
     * the "add it" suggestion.
     */
    fun captionMismatch(
        selected: String,
        captionsAllowed: Boolean,
        talkKnown: Boolean,
        spoken: String,
        offered: List<String>,
        offerable: List<String>
    ): CaptionMismatch? {
        if (selected.isEmpty()) return null
        if (!captionsAllowed) return null
        if (!talkKnown) return null
        val selectedBase = LanguageNames.baseCode(selected)
        // The captions already follow the spoken language, so a matching selection needs no
        // warning.
        if (LanguageNames.baseCode(spoken) == selectedBase) return null
        if (offered.any { LanguageNames.baseCode(it) == selectedBase }) return null
        // A case-insensitive exact match is preferred, so `pt-BR` against `[pt-PT, pt-BR]`
        // suggests `pt-BR`, not the first `pt` row.
        val addCode = offerable.firstOrNull { it.equals(selected, ignoreCase = true) }
            ?: offerable.firstOrNull { LanguageNames.baseCode(it) == selectedBase }
        return CaptionMismatch(screenLang = selected, addCode = addCode)
    }

    /**
     * The picker's live value for `screenId`. Precedence: a language switched
     * this session (`pending`) → the roster's live `lang` → the persisted
     * `binding.lang` from the owned or shared screens → `""` (default).
     */
    fun liveLangValue(
        screenId: String,
        pending: Map<String, String>,
        roster: List<RoomScreenInfo>,
        mine: ScreensMineResponse?
    ): String {
        // A pending entry wins even when it is the empty default, so switching back to default
        // this session shadows the roster's and stored languages.
        pending[screenId]?.let { return it }
        val info = roster.firstOrNull { it.screenId == screenId }
        // A null roster `lang` falls through to the stored binding, but an empty string is
        // returned as the default.
        info?.lang?.let { return it }
        // Owned screens are searched before shared ones, so if both list the id, the owned binding
        // wins.
        val match = (mine?.screens.orEmpty() + mine?.shared.orEmpty()).firstOrNull { it.screenId == screenId }
        return match?.binding?.lang ?: ""
    }

    /**
     * Maps a failed live-language switch to user copy. Other statuses
     * delegate to [UserFacingError.serverText].
     */
    fun switchErrorMessage(status: Int, serverMessage: String?): UiText = when (status) {
        // These statuses use fixed copy and ignore `serverMessage`.
        403 -> UiText.Res(R.string.present_screen_lang_forbidden)
        409 -> UiText.Res(R.string.present_screen_lang_not_presenting)
        429 -> UiText.Res(R.string.present_too_many_attempts)
        else -> UserFacingError.serverText(serverMessage, UiText.Res(R.string.present_screen_lang_failed))
    }
}
