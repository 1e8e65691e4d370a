package com.bellavan.cue.core.offline

import kotlinx.serialization.Serializable

/**
 * Who a stored entry was admitted for: the principal from [OfflineStoreLogic.principalLabel]
 * (`user:<digest>` or `public`). [OfflineStoreLogic.entryBelongsToAccount] reads it back.
 */
@Serializable
data class StoreAdmission(
    val principal: String,
)
