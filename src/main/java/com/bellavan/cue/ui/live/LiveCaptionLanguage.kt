package com.bellavan.cue.ui.live

import com.bellavan.cue.core.AccountLanguage
import com.bellavan.cue.core.CaptionCatalogue
import com.bellavan.cue.core.CaptionLanguage
import java.util.Locale

/** The pure logic behind the caption language picker: from a reader's pick (or no pick at
 *  all) to the language requested and shown, and from a tag to its typesetting and
 *  direction. */
object LiveCaptionLanguage {

    /** Base tags of right-to-left languages, matched on the base subtag only. */
    private val RTL_BASES = setOf(
        "ar", "he", "iw", "fa", "ur", "ps", "yi", "dv", "ckb", "sd", "ug", "syr", "prs",
    )

    /** The caption language to request, matched against the talk's languages; null when
     *  captions are off or nothing matches. [CaptionChoice.Auto] follows the reader's language;
     *  an explicit pick falls back to it. */
    fun resolve(choice: CaptionChoice, readerLang: String?, talkLanguages: List<String>): String? =
        when (choice) {
            // Off never requests a language, even when the reader's language matches the talk.
            CaptionChoice.Off -> null
            // Gives null when the reader's language has no match among the talk's languages.
            CaptionChoice.Auto -> AccountLanguage.matchLang(readerLang, talkLanguages)
            is CaptionChoice.Lang ->
                AccountLanguage.matchLang(choice.code, talkLanguages)
                    ?: AccountLanguage.matchLang(readerLang, talkLanguages)
        }

    /** The code of the text actually shown for the current cue: [view] while the cue carries
     *  text in it, the cue's declared language otherwise, and [view] as the fallback when there
     *  is no cue or no declared language. */
    fun shownLang(window: CaptionWindowState, view: String?): String? {
        // A partial cue takes precedence over the latest final cue. With neither, the reader's
        // pick is returned as is.
        val cue = window.partial ?: window.finals.lastOrNull()?.segment ?: return view
        // The reader's pick wins when the cue carries text in it.
        if (view != null && cue.texts?.containsKey(view) == true) return view
        val declared = cue.lang
        return declared ?: view
    }

    /** The tag to typeset a caption with: Chinese variants collapse to zh-Hans / zh-Hant,
     *  catalogue rows give their own code, and other tags with an ISO 639 base pass through.
     *  Null for empty, oversized or malformed codes and unknown bases. */
    fun typesettingTag(code: String?, rows: List<CaptionLanguage> = CaptionCatalogue.current): String? {
        // The regex alone allows up to 30 characters; the 16-character cap rejects longer codes
        // before matching.
        if (code.isNullOrEmpty() || code.length > 16 || !CODE_SHAPE.matches(code)) return null
        // Lowercasing only affects the subtag checks; the catalogue lookup and the pass-through
        // still use the code as given.
        val subtags = code.lowercase().split('-')
        when (subtags[0]) {
            "yue" -> return "zh-Hant" // Cantonese: traditional script
            "lzh" -> return "zh-Hans" // Classical Chinese: simplified script
            "zh" -> {
                // Any subtag counts, not only the region: "zh-Hant-CN" gives zh-Hant, "zh-CN"
                // gives zh-Hans.
                val traditional = subtags.any { it in setOf("hant", "tw", "hk", "mo") }
                return if (traditional) "zh-Hant" else "zh-Hans"
            }
        }
        // Chinese bases return above, so catalogue rows for them are never consulted here.
        CaptionCatalogue.row(code, rows)?.let { return it.code }
        // Otherwise any tag whose base is an ISO 639 language is passed through unchanged.
        if (subtags[0] in isoLanguages) return code
        return null
    }

    /** Script direction comes from the language: the catalogue's reading first, else the base
     *  tag checked against [RTL_BASES]. */
    fun isRtl(code: String?, rows: List<CaptionLanguage> = CaptionCatalogue.current): Boolean {
        // Null or empty codes read left-to-right.
        if (code.isNullOrEmpty()) return false
        val row = CaptionCatalogue.row(code, rows)
        // The catalogue's direction overrides RTL_BASES, even for a base listed there.
        if (row != null) return row.isRtl
        // A code with no base tag reads left-to-right.
        return RTL_BASES.contains(AccountLanguage.baseTag(code) ?: return false)
    }

    /** Shape gate for tags: a 2–3 letter base followed by up to three 2–8 character subtags. */
    private val CODE_SHAPE = Regex("""^[a-zA-Z]{2,3}(-[A-Za-z0-9]{2,8}){0,3}$""")

    /**
     * Locale.getISOLanguages holds two-letter codes, so three-letter bases pass only through the
     * catalogue or the Chinese branch. The set is built lazily, on the first pass-through check.
     */
    private val isoLanguages: Set<String> by lazy { Locale.getISOLanguages().toSet() }
}
