package com.bellavan.cue.core

import kotlin.math.floor
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The option map an ask draws its answers from. */
internal fun AskSpec.optionsMap(): Map<String, LocalizedString> = when (this) {
  is AskSpec.Choice -> this.options
  is AskSpec.Rank -> this.options
  is AskSpec.Multi -> this.options
  is AskSpec.Scale -> emptyMap()
  is AskSpec.Number -> emptyMap()
}

/** The authored display order, if any. */
private fun AskSpec.declaredOrder(): List<String>? = when (this) {
  is AskSpec.Choice -> this.order
  is AskSpec.Rank -> this.order
  is AskSpec.Multi -> this.order
  is AskSpec.Scale -> null
  is AskSpec.Number -> null
}

/** An ask's option keys in display order.
 *  An authored order is used only when it is an exact permutation of the
 *  option keys; anything else falls back to the sorted keys, so no
 *  malformed authoring can hide an option. */
internal fun AskSpec.orderedOptionKeys(): List<String> = orderedKeys(this.optionsMap().keys, this.declaredOrder())

// Pure over a key set: the authored order when it is a permutation of the
// keys, otherwise the keys sorted.
internal fun orderedKeys(keys: Set<String>, order: List<String>?): List<String> =
  if (order != null &&
    order.size == keys.size &&
    order.toSet() == keys
  ) order else keys.sorted()

/** Resolve a question in the given locale. An absent question is the
 *  empty string. */
internal fun AskSpec.questionText(lang: String?, defaultLang: String?): String =
  this.question.text(lang, defaultLang) ?: ""

/** Resolve an option's display label, falling back to the key itself. */
internal fun AskSpec.optionLabel(key: String, lang: String?, defaultLang: String?): String {
  val s = optionsMap()[key]
  // An empty label and a key missing from the options both fall back to the key.
  return s?.text(lang, defaultLang)?.takeIf { it.isNotEmpty() } ?: key
}

/** JSON a raw AskValue as its wire answer value (option string, key
 *  array, number). Whole numbers are written as integers. */
internal fun AskValue.toJson(): JsonElement = when (this) {
  is AskValue.Option -> JsonPrimitive(key)
  is AskValue.Options -> JsonArray(keys.map { JsonPrimitive(it) })
  is AskValue.Numeric ->
    if (value == floor(value) && value.isFinite()) JsonPrimitive(value.toLong())
    else JsonPrimitive(value)
}

/** Reconstruct an [AskValue] from a JSON answer: a string is an option
 *  key, an array of strings a key set, a number a numeric answer.
 *  Returns null for anything else. */
internal fun askValueFrom(element: JsonElement?): AskValue? {
  // JsonNull and booleans are primitives too; their content does not parse as a number, so they
  // yield null.
  if (element is JsonPrimitive) {
    if (element.isString) return AskValue.Option(element.content)
    element.content.toDoubleOrNull()?.let { return AskValue.Numeric(it) }
    return null
  }
  if (element is JsonArray) {
    val keys = element.map { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }
    // An empty array is a valid empty key set; any non-string element rejects the whole array.
    if (keys.all { it != null }) return AskValue.Options(keys.filterNotNull())
    return null
  }
  return null
}

/** Peak bucket height, for shared bar scaling. */
fun AskAggregate.peak(): Int = when (this) {
  is AskAggregate.Counts -> counts.values.maxOrNull() ?: 0
  is AskAggregate.Rank -> firsts.values.maxOrNull() ?: 0
  is AskAggregate.Scale -> histogram.maxOrNull() ?: 0
  is AskAggregate.Number -> bins.maxOfOrNull { it.count } ?: 0
}

/** Audience floor bounds; a floor of 0 means no floor. */
internal const val ASK_FLOOR_NONE: Int = 0
/**
 * Inclusive upper bound for both spec and frame floors.
 */
internal const val ASK_FLOOR_MAX: Int = 20

// ── Wire parsing ────────────────────────────────────────────────────

private fun stringOf(e: JsonElement?): String? =
  (e as? JsonPrimitive)?.takeIf { it.isString }?.content

/**
 * Only unquoted JSON numbers count, so the string "3" is not read as 3. The literal null has
 * content "null", which does not parse.
 */
private fun doubleOf(e: JsonElement?): Double? =
  (e as? JsonPrimitive)?.takeIf { !it.isString }?.content?.toDoubleOrNull()

private fun intOf(e: JsonElement?): Int? =
  doubleOf(e)?.takeIf { it.isFinite() }?.toInt()

/**
 * Only the exact literals true and false are accepted.
 */
private fun boolOf(e: JsonElement?): Boolean? =
  (e as? JsonPrimitive)?.takeIf { !it.isString }?.content?.toBooleanStrictOrNull()

/** A localized string is a JSON object of lang-tag → string. */
private fun localizedOf(e: JsonElement?): LocalizedString? {
  if (e !is JsonObject) return null
  val parsed = mutableMapOf<String, String>()
  for ((lang, s) in e) {
    // Any non-string value rejects the whole localized string instead of being skipped.
    val lit = s as? JsonPrimitive ?: return null
    if (!lit.isString) return null
    parsed[lang] = lit.content
  }
  // An object with no languages is malformed, so a question like {} fails the ask.
  if (parsed.isEmpty()) return null
  return LocalizedString(parsed)
}

/** A localized-string map; null when malformed or empty. */
private fun optionsOf(e: JsonElement?): Map<String, LocalizedString>? {
  if (e !is JsonObject) return null
  val out = mutableMapOf<String, LocalizedString>()
  for ((key, v) in e) {
    // One malformed option rejects the whole option map.
    val ls = localizedOf(v) ?: return null
    out[key] = ls
  }
  return if (out.isNotEmpty()) out else null
}

/** Display order — strings, authored order preserved verbatim; null when
 *  malformed or empty. */
private fun orderOf(e: JsonElement?): List<String>? {
  if (e !is JsonArray) return null
  // The `return null` inside `map` leaves orderOf itself, so one non-string entry rejects the
  // whole order. Duplicates are kept here; orderedKeys then rejects them through its size check,
  // e.g. ["a","b","b"] against {a,b}.
  return e.map { stringOf(it) ?: return null }.ifEmpty { return null }
}

/** Parse the `ask` wire dict into an [AskSpec].
 *  Returns null if malformed. */
internal fun askSpecFrom(element: JsonElement?): AskSpec? {
  if (element !is JsonObject) return null
  val question = localizedOf(element["question"]) ?: return null
  // Any value other than exactly "live", including an absent one, means presenter.
  val reveal = if (stringOf(element["reveal"]) == "live") "live" else "presenter"
  val input = if (stringOf(element["input"]) == "inline") "inline" else "sheet"
  val order = orderOf(element["order"])
  // A floor outside 0..ASK_FLOOR_MAX, such as 25 or -1, falls back to no floor rather than being
  // clamped. A fractional floor is truncated, so 3.7 gives 3.
  val floor = intOf(element["floor"])?.takeIf { it in 0..ASK_FLOOR_MAX } ?: ASK_FLOOR_NONE
  return when (stringOf(element["kind"])) {
    "choice" -> AskSpec.Choice(
      question, reveal,
      optionsOf(element["options"]) ?: return null, order, input, floor,
    )
    "rank" -> AskSpec.Rank(
      question, reveal,
      optionsOf(element["options"]) ?: return null, order, floor,
    )
    "multi" -> {
      val options = optionsOf(element["options"]) ?: return null
      // An absent `max` allows every option.
      val max = intOf(element["max"])?.coerceIn(1, options.size) ?: options.size
      AskSpec.Multi(question, reveal, options, order, max, floor)
    }
    "scale" -> {
      val min = intOf(element["min"]) ?: return null
      val max = intOf(element["max"]) ?: return null
      // A reversed or zero-width range is malformed; e.g. min 5 and max 5 fails.
      if (max <= min) return null
      // Missing labels leave both end labels null without rejecting the ask.
      val labels = element["labels"] as? JsonObject
      AskSpec.Scale(
        question, reveal, min, max,
        localizedOf(labels?.get("min")), localizedOf(labels?.get("max")),
        input, floor,
      )
    }
    "number" -> {
      val min = doubleOf(element["min"]) ?: return null
      val max = doubleOf(element["max"]) ?: return null
      // Bounds such as 1e999 parse as infinity and are rejected here.
      if (!min.isFinite() || !max.isFinite() || max <= min) return null
      // An absent or invalid step falls back to 1.
      val step = doubleOf(element["step"])?.takeIf { it.isFinite() && it > 0 } ?: 1.0
      AskSpec.Number(
        question, reveal, min, max, step,
        localizedOf(element["unit"]), floor,
      )
    }
    else -> null
  }
}

// ── Fine-state parsing ──────────────────────────────────────────────

private fun countsOf(obj: JsonObject, key: String): Map<String, Int> {
  val o = obj[key] as? JsonObject ?: return emptyMap()
  val out = mutableMapOf<String, Int>()
  // Unlike options, entries with unreadable counts are dropped one at a time and the rest are
  // kept.
  for ((k, v) in o) intOf(v)?.let { out[k] = it }
  return out
}

private fun scoresOf(obj: JsonObject, key: String): Map<String, Double> {
  val o = obj[key] as? JsonObject ?: return emptyMap()
  val out = mutableMapOf<String, Double>()
  for ((k, v) in o) doubleOf(v)?.let { out[k] = it }
  return out
}

private fun aggregateFrom(element: JsonElement?): AskAggregate? {
  if (element !is JsonObject) return null
  // An unknown or missing kind yields no aggregate, but the enclosing frame still parses with agg
  // null.
  return when (stringOf(element["kind"]) ?: return null) {
    "choice", "multi" -> AskAggregate.Counts(
      stringOf(element["kind"]) ?: "choice",
      countsOf(element, "counts"),
      stringOf(element["top"]),
    )
    "rank" -> AskAggregate.Rank(
      scoresOf(element, "scores"),
      countsOf(element, "firsts"),
      stringOf(element["top"]),
    )
    "scale" -> AskAggregate.Scale(
      (element["histogram"] as? JsonArray)?.mapNotNull { intOf(it) } ?: emptyList(),
      doubleOf(element["mean"]) ?: 0.0,
      doubleOf(element["median"]) ?: 0.0,
    )
    "number" -> AskAggregate.Number(
      (element["bins"] as? JsonArray)?.mapNotNull { b ->
        val o = b as? JsonObject ?: return@mapNotNull null
        // A bin without numeric bounds is dropped, while a missing count becomes 0.
        AskAggregate.Bin(doubleOf(o["from"]) ?: return@mapNotNull null,
               doubleOf(o["to"]) ?: return@mapNotNull null,
               intOf(o["count"]) ?: 0)
      } ?: emptyList(),
      doubleOf(element["mean"]) ?: 0.0,
      doubleOf(element["median"]) ?: 0.0,
    )
    else -> null
  }
}

private fun askFrameRoundOf(element: JsonElement?): AskRoundFrame? {
  val o = element as? JsonObject ?: return null
  // A history entry without a round is dropped by the caller's mapNotNull.
  val round = intOf(o["round"]) ?: return null
  return AskRoundFrame(
    round = round,
    n = intOf(o["n"]) ?: 0,
    status = if (stringOf(o["status"]) == "open") "open" else "closed",
    revealed = boolOf(o["revealed"]) ?: false,
    agg = aggregateFrom(o["agg"]),
  )
}

/** Parse one wire ask frame. Returns null if the frame is malformed. */
internal fun askFrameFrom(element: JsonElement?): AskFrame? {
  if (element !is JsonObject) return null
  val askId = stringOf(element["askId"]) ?: return null
  // An empty askId is treated like a missing one.
  if (askId.isEmpty()) return null
  return AskFrame(
    askId = askId,
    round = intOf(element["round"]) ?: 1,
    kind = stringOf(element["kind"]) ?: "",
    status = if (stringOf(element["status"]) == "open") "open" else "closed",
    revealed = boolOf(element["revealed"]) ?: false,
    n = intOf(element["n"]) ?: 0,
    floor = intOf(element["floor"])?.takeIf { it in 0..ASK_FLOOR_MAX } ?: ASK_FLOOR_NONE,
    rev = doubleOf(element["rev"])?.toLong() ?: 0,
    slide = intOf(element["slide"]),
    agg = aggregateFrom(element["agg"]),
    rounds = ((element["rounds"] as? JsonArray)?.mapNotNull { askFrameRoundOf(it) })
        ?: emptyList(),
  )
}

/** Parse the whole asks map ({askId → frame}), skipping malformed frames. */
internal fun askFramesFrom(element: JsonElement?): Map<String, AskFrame> {
  if (element !is JsonObject) return emptyMap()
  val out = mutableMapOf<String, AskFrame>()
  for ((askId, v) in element) {
    // The frame is stored under the map key, which need not equal the askId inside the frame.
    askFrameFrom(v)?.let { out[askId] = it }
  }
  return out
}

/** Parse the `mine` map: {askId → {round, value}}. */
internal fun askMinesFrom(element: JsonElement?): Map<String, AskMine> {
  if (element !is JsonObject) return emptyMap()
  val out = mutableMapOf<String, AskMine>()
  for ((askId, v) in element) {
    val m = v as? JsonObject ?: continue
    // Entries whose value is not a recognisable answer are skipped; a missing round defaults to 1.
    val value = askValueFrom(m["value"]) ?: continue
    out[askId] = AskMine(intOf(m["round"]) ?: 1, value)
  }
  return out
}

// ── Snapshot serialization ──────────────────────────────────────────

private fun AskAggregate.toJson(): JsonObject = when (this) {
  is AskAggregate.Counts -> buildJsonObject {
    put("kind", kind)
    put("counts", buildJsonObject { for ((k, v) in counts) put(k, v) })
    // An explicit null top reads back as null, because stringOf accepts only string primitives.
    put("top", top?.let { JsonPrimitive(it) } ?: JsonNull)
  }
  is AskAggregate.Rank -> buildJsonObject {
    put("kind", "rank")
    put("scores", buildJsonObject { for ((k, v) in scores) put(k, v) })
    put("firsts", buildJsonObject { for ((k, v) in firsts) put(k, v) })
    put("top", top?.let { JsonPrimitive(it) } ?: JsonNull)
  }
  is AskAggregate.Scale -> buildJsonObject {
    put("kind", "scale")
    put("histogram", JsonArray(histogram.map { JsonPrimitive(it) }))
    put("mean", mean)
    put("median", median)
  }
  is AskAggregate.Number -> buildJsonObject {
    put("kind", "number")
    put("bins", JsonArray(bins.map { b ->
      buildJsonObject {
        put("from", b.from)
        put("to", b.to)
        put("count", b.count)
      }
    }))
    put("mean", mean)
    put("median", median)
  }
}

/** Serialize one frame — matches [askFrameFrom] field-for-field; the
 *  `rounds` history is included when present. */
internal fun AskFrame.toJson(): JsonObject = buildJsonObject {
  put("askId", askId)
  put("round", round)
  put("kind", kind)
  put("status", status)
  put("revealed", revealed)
  put("n", n)
  put("floor", floor)
  // rev is read back through a Double, so values above 2^53 may not round-trip exactly.
  put("rev", rev)
  // slide is omitted when null, so intOf reads it back as null.
  slide?.let { put("slide", it) }
  agg?.let { put("agg", it.toJson()) }
  // An empty history is omitted and parses back as an empty list.
  if (rounds.isNotEmpty()) {
    put("rounds", JsonArray(rounds.map { r ->
      buildJsonObject {
        put("round", r.round)
        put("n", r.n)
        put("status", r.status)
        put("revealed", r.revealed)
        r.agg?.let { put("agg", it.toJson()) }
      }
    }))
  }
}

/** The room snapshot as a JSON string: mode, role, the optional
 *  sampleState and joined count, every ask frame and the [mine] map. */
internal fun deckRoomSnapshot(
  mode: String,
  role: String,
  asks: Map<String, AskFrame>,
  mine: Map<String, AskMine>,
  sampleState: String? = null,
  joined: Int? = null,
): String = buildJsonObject {
  put("mode", mode)
  put("role", role)
  sampleState?.let { put("sampleState", it) }
  joined?.let { put("joined", it) }
  put("asks", buildJsonObject { for ((k, v) in asks) put(k, v.toJson()) })
  put("mine", buildJsonObject {
    for ((k, v) in mine) put(k, buildJsonObject {
      put("round", v.round)
      // A whole Numeric such as 3.0 is written as 3 and reads back as Numeric(3.0).
      put("value", v.value.toJson())
    })
  })
}.toString()
