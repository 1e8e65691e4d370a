package com.bellavan.cue.core.offline

import kotlinx.serialization.json.Json

/** The JSON of the offline store: manifests from the server and the `store.json` records. */
val offlineStoreJson = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true }
