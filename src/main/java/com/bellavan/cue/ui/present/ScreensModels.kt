package com.bellavan.cue.ui.present

import com.bellavan.cue.R
import com.bellavan.cue.core.UiText
import com.bellavan.cue.core.UserFacingError
import kotlinx.serialization.json.Json

/** Error code that, with a 403, means the feature needs Pro. */
internal const val NEEDS_PRO = "needs_pro"

/** Json that always writes default values and explicit nulls. */
internal val liveLangJson: Json = Json {
    encodeDefaults = true
    explicitNulls = true
}

/**
 * Decode errors still propagate; only rows with an empty screenId are dropped, and list order is
 * kept.
 */
internal fun decodeScreensMine(json: Json, body: String): ScreensMineResponse {
    val parsed = json.decodeFromString(ScreensMineResponse.serializer(), body)
    // Drop rows without a screen id rather than rendering a row we can't act on.
    return ScreensMineResponse(
        screens = parsed.screens.filter { it.screenId.isNotEmpty() },
        shared = parsed.shared.filter { it.screenId.isNotEmpty() },
    )
}

/**
 * Maps a claim HTTP error to user-facing copy. Statuses 409, 403 and 429 get their own
 * text; everything else falls back to the server message or a generic claim failure.
 */
internal fun claimErrorText(status: Int, serverMessage: String?, code: String? = null): UiText = when {
    // Order matters: the needs_pro check must come before the plain 403 case, or Pro-gated claims
    // would show the not-your-deck text.
    status == 409 -> UiText.Res(R.string.present_qr_expired)
    status == 403 && code == NEEDS_PRO -> UiText.Res(R.string.present_screens_not_entitled)
    status == 403 -> UiText.Res(R.string.present_claim_not_your_deck)
    status == 429 -> UiText.Res(R.string.present_too_many_attempts)
    else -> UserFacingError.serverText(serverMessage, UiText.Res(R.string.present_claim_failed))
}
