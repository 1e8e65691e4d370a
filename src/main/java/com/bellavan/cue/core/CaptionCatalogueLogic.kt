package com.bellavan.cue.core

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import java.util.HashSet
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Pure logic for the config `captionCatalogue` field — a list of
 * `{code, endonym, dir, script, canSpeak?, lane?, speechLocale?,
 * streamingCode?}` rows that, when present, replaces the built-ins.
 *
 * Validation: a row must be an object with a shape-valid `code`
 * (trimmed, ≤16 chars) and a non-empty trimmed `endonym`; `dir` is
 * exactly "rtl" else "ltr"; `script` is non-empty else "latin";
 * `canSpeak` decodes only from a non-string JSON boolean, else false;
 * `lane` is kept only when "streaming" or "sentence"; `speechLocale`
 * and `streamingCode` are kept only when non-empty. Codes are deduped
 * case-insensitively (first wins); malformed rows are skipped; at most
 * [MAX_ROWS] rows are kept; an empty survivor list yields null.
 */
object CaptionCatalogueLogic {

    const val MAX_ROWS = 512

    /** The built-in languages. */
    val BUILTIN: List<CaptionLanguage> = listOf(
        CaptionLanguage("en", "English", "ltr", "latin", true, "streaming", "en-US", "en"),
        CaptionLanguage("de", "Deutsch", "ltr", "latin", true, "streaming", "de-DE", "de"),
        CaptionLanguage("es", "Español", "ltr", "latin", true, "streaming", "es-ES", "es"),
        CaptionLanguage("fr", "Français", "ltr", "latin", true, "streaming", "fr-FR", "fr"),
        CaptionLanguage("ja", "日本語", "ltr", "kana", true, "streaming", "ja-JP", "ja"),
        CaptionLanguage("zh", "中文", "ltr", "han", true, "streaming", "zh-CN", "zh-Hans"),
        CaptionLanguage("ko", "한국어", "ltr", "hangul", true, "streaming", "ko-KR", "ko"),
    )

    val BUILTIN_CODES: List<String> = BUILTIN.map { it.code }

    // BCP-47-ish shape: 2–3 letter primary subtag, then up to three 2–8 char subtags.
    private val CODE_RE = Regex(
        pattern = """^[a-z]{2,3}(-[A-Za-z0-9]{2,8}){0,3}$""",
        option = RegexOption.IGNORE_CASE,
    )

    /** True for a non-null, shape-valid code of at most 16 chars. */
    fun isCodeShape(code: String?): Boolean =
        code != null && code.length <= 16 && CODE_RE.matches(code)

    /**
     * Parse the `captionCatalogue` field. Returns the validated rows in
     * survivor order — or null when the field is not an array or no row
     * survives validation.
     */
    fun parse(field: JsonElement?): List<CaptionLanguage>? {
        // Any non-array field, including JSON null or an object, yields null rather than an empty
        // list.
        val arr = field as? JsonArray ?: return null
        val out = mutableListOf<CaptionLanguage>()
        val seen = HashSet<String>()
        for (el in arr) {
            // The cap is checked before appending, so survivors past the 512th are ignored even
            // when valid.
            if (out.size >= MAX_ROWS) break
            val obj = el as? JsonObject ?: continue
            // Only JSON strings count, and trimming happens before the shape check, so " en " is
            // kept as "en".
            val code = obj.str("code")?.trim() ?: continue
            if (!isCodeShape(code)) continue
            // The code is claimed before the endonym check. A row with a valid code but a blank
            // endonym still blocks later rows with that code.
            if (!seen.add(code.lowercase())) continue
            val endonym = obj.str("endonym")?.trim()
                ?.takeIf { it.isNotEmpty() } ?: continue
            val lane = obj.str("lane")
                ?.takeIf { it == "streaming" || it == "sentence" }
            out += CaptionLanguage(
                code = code,
                endonym = endonym,
                dir = if (obj.str("dir") == "rtl") "rtl" else "ltr",
                script = obj.str("script")?.takeIf { it.isNotEmpty() } ?: "latin",
                canSpeak = (obj["canSpeak"] as? JsonPrimitive)
                    ?.takeUnless { it.isString }?.booleanOrNull ?: false,
                lane = lane,
                speechLocale = obj.str("speechLocale")?.takeIf { it.isNotEmpty() },
                streamingCode = obj.str("streamingCode")?.takeIf { it.isNotEmpty() },
            )
        }
        // Null rather than an empty list tells callers to keep their current rows.
        return out.takeIf { it.isNotEmpty() }
    }

    /**
     * A stamp younger than [maxAgeMs] is fresh — always false before the
     * first adopt ([fetchedAtMs] null) and for a future-dated stamp.
     * Elapsed == maxAgeMs is already stale.
     */
    fun isFresh(fetchedAtMs: Long?, nowMs: Long, maxAgeMs: Long = MAX_AGE_MS): Boolean {
        val at = fetchedAtMs ?: return false
        // A stamp ahead of nowMs, for example after the clock moved back, counts as stale.
        if (at > nowMs) return false
        // With at = 1000, now = 601000 and maxAge = 600000, elapsed equals maxAge, so the stamp is
        // stale.
        return nowMs - at < maxAgeMs
    }

    /**
     * 10 × 60 × 1000 = 600000 ms.
     */
    const val MAX_AGE_MS = 10 * 60 * 1000L

    /**
     * Numbers, booleans, nested values and JSON null all read as absent.
     */
    private fun JsonObject.str(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
}
