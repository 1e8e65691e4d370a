package com.bellavan.cue.ui.screens

import com.bellavan.cue.R
import com.bellavan.cue.core.Deck
import com.bellavan.cue.core.LocalizedString
import com.bellavan.cue.core.UiText
import com.bellavan.cue.ui.present.ScreenGrant
import com.bellavan.cue.ui.present.ScreenMineItem
import com.bellavan.cue.ui.present.ScreenOwnerLine
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Owner room settings and people access: which settings sections show, the idle loop, the slide and
 * language pickers, QR placement, and the request bodies and error messages for screen grants.
 */
object ScreenPolicy {

    /** True when the signed-in user owns the room and it isn't anonymous. */
    private fun isOwner(item: ScreenMineItem): Boolean = item.myRights == "owner" && item.mode != "anonymous"

    /** The settings sections for the item: owners get all of them, managers only Settings. */
    fun sections(item: ScreenMineItem): Set<Section> = buildSet {
        // An anonymous room grants no owner sections even when myRights is "owner"; such a user
        // also gets no Settings, since the next check only admits "manage".
        if (isOwner(item)) { add(Section.IdleLoop); add(Section.People) }
        if (isOwner(item) || item.myRights == "manage") add(Section.Settings)
    }

    /** The owner settings sections. */
    enum class Section {
        IdleLoop,
        Settings,
        People;
    }

    /** One of the three QR placements; unknown wire values fall back to Corner. */
    enum class Qr(val wire: String, val label: Int) {
        Corner("corner", R.string.screens_qr_corner),
        Panel("panel", R.string.screens_qr_panel),
        Hidden("hidden", R.string.screens_qr_hidden);

        companion object {
            /**
             * Null or any unlisted value falls back to Corner, so a row is always selected.
             */
            fun from(wire: String?): Qr = entries.firstOrNull { it.wire == wire } ?: Corner
        }
    }

    /** Hint text about the hidden QR placement. */
    val qrHiddenHint: UiText get() = UiText.Res(R.string.screens_qr_hidden_hint)

    /** The room policy's `openness` (open | closed). */
    enum class Openness(val wire: String, val label: Int, val hint: Int) {
        Open("open", R.string.screens_openness_open, R.string.screens_openness_open_hint),
        Closed("closed", R.string.screens_openness_closed, R.string.screens_openness_closed_hint);

        // Unlike Qr, an unknown value gives null rather than a default.
        companion object { fun from(wire: String?): Openness? = entries.firstOrNull { it.wire == wire } }
    }

    /** Whether the name caption is shown; defaults to true. */
    fun nameCaption(item: ScreenMineItem): Boolean = item.nameCaption ?: true

    /** What the room shows while idle: the deck loop or a held slide. */
    enum class IdleShows(val label: Int) {
        Loop(R.string.screens_idle_loop_all),
        Hold(R.string.screens_idle_hold);
    }

    /** Idle-loop deck choices: only published decks. */
    fun idleDeckChoices(decks: List<Deck>): List<Deck> =
        decks.filter { it.status.lowercase(Locale.ROOT) == "published" }

    /** Idle-loop deck title for display; a placeholder when no idle deck is set or its title is unknown. */
    fun idleDeckTitle(idleDeckId: String?, decks: List<Deck>?): UiText =
        if (idleDeckId.isNullOrEmpty()) UiText.Res(R.string.screens_idle_deck_none)
        else UiText.raw(decks?.firstOrNull { it.id == idleDeckId }?.title) ?: UiText.Res(R.string.screens_a_deck)

    /** Pausing is offered to managers when the idle loop has a deck, is set, or is already paused. */
    fun canPauseIdleLoop(item: ScreenMineItem): Boolean =
        ScreenFleet.canManage(item) && (!item.idleDeckId.isNullOrEmpty() || item.idleDeckSet || item.idleLoopPaused)

    /** Hold when a hold slide is set, otherwise Loop. */
    fun idleShows(item: ScreenMineItem): IdleShows =
        if (item.idleHoldSlide != null) IdleShows.Hold else IdleShows.Loop

    /** Patch for the chosen idle mode; Hold keeps the current slide or defaults to slide 0. */
    fun idleShowsPatch(choice: IdleShows, current: Int?): PolicyPatch = when (choice) {
        // A null hold slide is what makes idleShows read the room as Loop.
        IdleShows.Loop -> PolicyPatch.idleHoldSlide(null)
        // With no current slide, Hold starts at slide 0.
        IdleShows.Hold -> PolicyPatch.idleHoldSlide(current ?: 0)
    }

    /** One picker row: 0-based slide index + display label. */
    data class SlideOption(val index: Int, val label: UiText)

    /** Labels for the slide picker, from `navTitles`; falls back to `Slide N` when a slide has no
     *  title, and marks slides flagged in [hidden] as reserve.
     *
     *  Title priority: `deviceLang` → base of `deviceLang` (e.g. `de` for `de-CH`) → deck
     *  `defaultLang` → any non-blank value. [deviceLang] defaults to [Locale.getDefault]. */
    fun slideOptions(
        navTitles: List<LocalizedString>,
        hidden: List<Boolean>,
        defaultLang: String?,
        slideCount: Int?,
        deviceLang: String = Locale.getDefault().toLanguageTag(),
    ): List<SlideOption> {
        /**
         * Rows cover whichever is longer, so untitled slides still get a row. For example, 3
         * titles with slideCount 5 gives rows 0–4, and rows 3 and 4 fall back to "Slide N".
         */
        val n = maxOf(navTitles.size, slideCount ?: 0)
        /**
         * For "de-CH" this gives "de". A tag without '-' gives itself, so the second lookup just
         * repeats the first.
         */
        val deviceBase = deviceLang.substringBefore('-')
        return (0 until n).map { i ->
            val titleMap = navTitles.getOrNull(i)?.values ?: emptyMap()
            // The first non-blank title in priority order wins; a blank entry for the device
            // language falls through to the next key.
            val title = sequenceOf(deviceLang, deviceBase, defaultLang)
                .filterNotNull()
                .mapNotNull { t -> titleMap[t]?.takeIf { it.isNotBlank() } }
                .firstOrNull()
                ?: titleMap.values.firstOrNull { it.isNotBlank() }
            // Missing or short [hidden] entries read as not reserve.
            val reserve = hidden.getOrNull(i) == true
            val label = when {
                // Labels are 1-based: index 0 is shown as slide 1.
                title != null && reserve -> UiText.Res(R.string.screens_slide_n_titled_reserve, i + 1, title)
                title != null -> UiText.Res(R.string.screens_slide_n_titled, i + 1, title)
                reserve -> UiText.Res(R.string.screens_slide_n_reserve, i + 1)
                else -> UiText.Res(R.string.screens_slide_n, i + 1)
            }
            SlideOption(i, label)
        }
    }

    /** Display-language options: the idle deck's languages, then the other decks', then [current];
     *  trimmed, blanks dropped, de-duplicated ignoring case. */
    fun languageOptions(idleDeckId: String?, decks: List<Deck>, current: String? = null): List<String> {
        val idle = decks.firstOrNull { it.id == idleDeckId }?.languages ?: emptyList()
        val otherLangs = decks.filter { it.id != idleDeckId }.flatMap { it.languages ?: emptyList() }
        // distinctBy keeps the first spelling it meets, so the idle deck's casing and order win.
        // For example, ["en", " EN ", "de"] gives ["en", "de"].
        return (idle + otherLangs + listOfNotNull(current)).map { it.trim() }.filter { it.isNotEmpty() }
            .distinctBy { it.lowercase(Locale.ROOT) }
    }

    /** Picker label for a BCP-47 language code: the language's name in its own language,
     *  capitalized for display. A null/blank code is the deck's own default language; a tag
     *  without a known language falls back to the raw code. */
    fun languageLabel(tag: String?): UiText {
        if (tag.isNullOrBlank()) return UiText.Res(R.string.screens_language_deck_default)
        // A tag that is not well formed yields a locale with an empty language, which the check
        // below turns into the raw tag.
        val loc = Locale.forLanguageTag(tag)
        // The name is title-cased with the tag's own locale, so casing rules follow that language.
        val name = loc.getDisplayName(loc).replaceFirstChar { if (it.isLowerCase()) it.titlecase(loc) else it.toString() }
        return if (name.isBlank() || loc.language.isEmpty()) UiText.Raw(tag) else UiText.Raw(name)
    }

    /** One grant row line: the rights label, with its expiry or until revoked. */
    fun grantLine(grant: ScreenGrant, zone: ZoneId = ZoneId.systemDefault()): UiText {
        val rights = UiText.Res(Rights.from(grant.rights).label)
        // A null result means the grant never expires, so the until-revoked wording is used.
        val until = ScreenOwnerLine.until(grant.expiresAt, zone)
        return if (until != null) UiText.Res(R.string.screens_grant_line_until, rights, until)
        else UiText.Res(R.string.screens_grant_line_until_revoked, rights)
    }

    /** What a grantee may do: `present` or `manage`; unknown wire values read as present. */
    enum class Rights(val wire: String, val label: Int) {
        Present("present", R.string.screens_rights_present),
        Manage("manage", R.string.screens_rights_manage);

        /**
         * Only the exact string "manage" maps to Manage. Null, "owner" and any other value read as
         * Present.
         */
        companion object { fun from(wire: String?): Rights = if (wire == "manage") Manage else Present }
    }

    /** The grant-duration choices for the `expiresAt` field. */
    enum class GrantDuration(val label: Int, val length: Duration?) {
        UntilRevoked(R.string.screens_duration_until_revoked, null),
        /**
         * A fixed 24 hours, not a calendar day, so a daylight-saving change does not alter it.
         */
        Day(R.string.screens_duration_day, Duration.ofHours(24)),
        /**
         * Seven fixed 24-hour days.
         */
        Week(R.string.screens_duration_week, Duration.ofDays(7));

        /** The ISO-8601 `expiresAt` instant to send, or null for until-revoked (open-ended). */
        fun expiresAt(now: Instant = Instant.now()): String? = length?.let { now.plus(it).toString() }
    }

    /** Loose e-mail shape check on the trimmed text. */
    fun looksLikeEmail(text: String): Boolean =
        text.trim().matches(Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$"))

    /** Request body listing a screen's grants. */
    fun grantsListBody(screenId: String): String =
        JsonObject(mapOf("screenId" to JsonPrimitive(screenId), "action" to JsonPrimitive("list"))).toString()

    /** Request body to add or update a grant; `expiresAt` is null when open-ended. */
    fun grantUpsertBody(screenId: String, email: String, rights: Rights, expiresAt: String?): String {
        val fields: Map<String, JsonElement> = buildMap {
            put("screenId", JsonPrimitive(screenId))
            // Only the trimmed address is sent, matching the trimmed text that looksLikeEmail
            // checks.
            put("granteeEmail", JsonPrimitive(email.trim()))
            put("rights", JsonPrimitive(rights.wire))
            // Open-ended grants send an explicit JSON null rather than leaving the key out.
            put("expiresAt", expiresAt?.let(::JsonPrimitive) ?: JsonNull)
        }
        return JsonObject(fields).toString()
    }

    /** Request body to revoke a grant. */
    fun grantRevokeBody(screenId: String, email: String): String =
        JsonObject(mapOf("screenId" to JsonPrimitive(screenId), "granteeEmail" to JsonPrimitive(email))).toString()

    /** Message shown when a grant is refused with 403 "needs Team". */
    val teamNeeded: UiText get() = UiText.Res(R.string.screens_team_needed)

    /** Maps a room-policy save failure (HTTP status + server message) to its message. */
    fun policyError(status: Int, serverMessage: String?): UiText {
        val body = serverMessage ?: ""
        return UiText.Res(when {
            // Order matters: the "idle deck" 404 and both worded 403 cases must be tested before
            // the bare 403 and 404 rows, or they would never be reached. A null message counts as
            // empty, so it only ever matches the bare status rows.
            status == 404 && body.contains("idle deck") -> R.string.screens_policy_idle_unpublished
            // Tested before "owner only" so that a refusal about the idle deck's ownership gets
            // its own message.
            status == 403 && body.contains("idle deck must be your own") -> R.string.screens_policy_idle_not_own
            status == 403 && body.contains("owner only") -> R.string.screens_policy_owner_only
            status == 403 -> R.string.screens_policy_owner_or_manager
            status == 404 -> R.string.screens_not_owned
            status == 429 -> R.string.screens_too_many_attempts
            else -> R.string.screens_policy_failed
        })
    }

    /** Maps a grant save failure to its message; 403 "needs Team" gives [teamNeeded]. */
    fun grantError(status: Int, serverMessage: String?): UiText {
        val body = serverMessage ?: ""
        return when {
            status == 400 && body.contains("granteeEmail") -> UiText.Res(R.string.screens_grant_invalid_email)
            // Must come before the bare 403 row, which would otherwise swallow the Team message.
            status == 403 && body.contains("needs Team") -> teamNeeded
            status == 403 -> UiText.Res(R.string.screens_grant_owner_only)
            status == 404 -> UiText.Res(R.string.screens_not_owned)
            status == 429 -> UiText.Res(R.string.screens_too_many_attempts)
            else -> UiText.Res(R.string.screens_grant_failed)
        }
    }

    /** Maps a grant revoke failure to its message. */
    fun revokeError(status: Int): UiText = UiText.Res(when (status) {
        403 -> R.string.screens_revoke_owner_only
        429 -> R.string.screens_too_many_attempts
        else -> R.string.screens_revoke_failed
    })
}
