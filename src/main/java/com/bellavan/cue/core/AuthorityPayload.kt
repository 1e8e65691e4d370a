/*
 * Optional authority id and ended flag; fields missing from the JSON decode to null.
 */
package com.bellavan.cue.core

import kotlinx.serialization.Serializable

@Serializable
internal data class AuthorityPayload(
    val authorityId: String? = null,
    val ended: Boolean? = null,
)
