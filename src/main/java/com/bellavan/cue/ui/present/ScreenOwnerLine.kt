package com.bellavan.cue.ui.present

import com.bellavan.cue.R
import com.bellavan.cue.core.UiText
import java.time.ZoneId

/**
 * Pure subtitle logic for a Screens-list row (the owner line), so the
 * decisions are JVM-testable without any Compose runtime.
 *
 * Returns a typed [UiText] rather than a fully formatted string: the
 * caller renders it via `stringResource`.
 */
object ScreenOwnerLine {

    /**
     * - `item.myRights == "owner"` (you own the screen) -> `null`.
     * - No `owner` at all -> `null` too.
     * - Otherwise, a "shared by {name} · {rights}" line: `{name}` is
     *   `owner.name`, falling back to the email local-part; `{rights}` is
     *   "present"/"manage" mapped through its own string resource, anything
     *   else shown raw. With a valid `myGrantExpiresAt` (via [until]'s
     *   `dMMM` `DateTime`), the "shared by … until {date}" resource is used
     *   instead.
     * - Both `owner.name` and the email local-part blank or absent -> `null`.
     */
    fun line(item: ScreenMineItem, zone: ZoneId = ZoneId.systemDefault()): UiText? {
        // Owning the screen suppresses the subtitle even when an owner record is present, so this
        // check comes before the owner lookup.
        if (item.myRights == "owner") return null
        val owner = item.owner ?: return null
        // A blank name falls back to the email local-part, so "a.b@host" gives "a.b"; "@host" or
        // an address-less owner gives an empty part and no line at all.
        val name = owner.name?.takeIf { it.isNotBlank() }
            ?: owner.email?.substringBefore('@')?.takeIf { it.isNotBlank() }
            ?: return null
        // `myRights` is a free-form string: "present"/"manage" map to known
        // copy, anything else is bound raw.
        val rights: UiText = when (item.myRights) {
            "present" -> UiText.Res(R.string.present_screen_rights_present)
            "manage" -> UiText.Res(R.string.present_screen_rights_manage)
            else -> UiText.Raw(item.myRights)
        }
        // An absent or unparsable expiry keeps the plain "shared by" line instead of dropping it.
        val until = until(item.myGrantExpiresAt, zone)
        return if (until != null) UiText.Res(R.string.present_screen_shared_by_until, name, rights, until)
        else UiText.Res(R.string.present_screen_shared_by, name, rights)
    }

    /**
     * `myGrantExpiresAt` rendered as a short day/month date (via
     * [UiText.DateTime]'s `dMMM` skeleton), or `null` if it doesn't parse or
     * is absent. Reuses [ScreenPresence.lastSeenAtMs] for the trimming,
     * `Instant.parse` and blank/malformed guard.
     */
    fun until(iso: String?, zone: ZoneId = ZoneId.systemDefault()): UiText? {
        // The shared parser returns fractional-typed milliseconds; they go back to whole epoch
        // milliseconds for the date formatter.
        val ms = ScreenPresence.lastSeenAtMs(iso) ?: return null
        return UiText.DateTime(ms.toLong(), "dMMM", zone)
    }
}
