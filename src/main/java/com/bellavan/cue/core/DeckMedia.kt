package com.bellavan.cue.core

import com.bellavan.cue.core.offline.OfflineStoreLogic
import com.bellavan.cue.core.offline.StoreEntry

import okhttp3.HttpUrl

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The `deck:tier` command envelope that switches to a media tier. */
fun deckTierEnvelope(tier: String): String = buildJsonObject {
    put("type", "deck:tier")
    put("tier", tier)
}.toString()

/**
 * The `/media-urls` request for [tier], plus the share key (`k`) and the recipient token (`r`)
 * from [credentials], each only when present.
 */
fun mediaUrlsUrl(base: HttpUrl, tier: String, credentials: ViewerCredentials): HttpUrl =
    base.newBuilder()
        .addQueryParameter("tier", tier)
        .apply {
            // An absent credential adds no parameter at all, not an empty one.
            credentials.shareKey?.let { addQueryParameter("k", it) }
            credentials.recipientToken?.let { addQueryParameter("r", it) }
        }
        .build()

/**
 * Re-key a stored bundle's files onto their media keys, each prefixed with the store origin.
 * Files without a media key are skipped; an entry without an origin yields an empty map.
 */
fun storedMediaUrls(entry: StoreEntry): Map<String, String> {
    // With no store origin no url can be built, so the whole entry yields an empty map, even if it
    // has files.
    val origin = OfflineStoreLogic.storeOrigin(entry.deckId, entry.versionId) ?: return emptyMap()
    return buildMap {
        for (row in entry.files) {
            // When two paths map to the same media key, the later row's url replaces the earlier
            // one.
            val key = OfflineStoreLogic.mediaKeyOf(row.path) ?: continue
            put(key, "$origin/${row.path}")
        }
    }
}
