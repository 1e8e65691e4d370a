package com.bellavan.cue.ui.present

import com.bellavan.cue.core.CueApi
import com.bellavan.cue.core.CueApiException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/*
 * Caption admission: decides from the account's entitlements whether captions may run, and
 * recognises the server's `needs_pro` refusal so the caller can show its own upsell copy.
 */
object CaptionAdmission {

    /**
     * May this account run captions? Prefer the server's explicit bit; fall back to requiring
     * both the `present` and `translate` entitlements when it is absent.
     */
    fun mayCaption(entitlements: AccountEntitlements): Boolean =
        entitlements.mayCaption
            ?: (entitlements.has("present") && entitlements.has("translate"))

    /**
     * Is this failure the final `needs_pro` refusal? Accepts it with either a 403 or a 429
     * status; anything else is left to the caller.
     */
    fun isFinalRefusal(error: Throwable): Boolean =
        error is CueApiException && error.code == "needs_pro" && (error.status == 403 || error.status == 429)

    /**
     * Reads `/api/me/entitlements` and applies [mayCaption]. A read failure fails open
     * (returns true); cancellation is rethrown.
     */
    suspend fun ownMayCaption(api: CueApi): Boolean = try {
        val text = api.getText("/api/me/entitlements", CueApi.Timeouts.Command)
        // Decoding runs on the IO dispatcher, off the caller's thread.
        val e = withContext(Dispatchers.IO) {
            try {
                val j = api.json
                j.decodeFromString(AccountEntitlements.serializer(), text)
            } catch (e: Exception) {
                // Status 200 because the request itself succeeded and only decoding failed; the
                // outer handler still turns this into true.
                throw CueApiException(200, null, detail = "Could not read the server response. ${e.message}")
            }
        }
        mayCaption(e)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        true // fail open
    }
}
