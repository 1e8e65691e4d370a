package com.bellavan.cue.core.offline

/** Result of resolving an offline manifest (transport seam). */
sealed interface ManifestResult {
    data class Ok(val manifest: OfflineManifest) : ManifestResult

    data object Gone : ManifestResult // 404/410

    data object Denied : ManifestResult // 401/403

    /**
     * This also covers a 2xx body that fails to decode as a manifest.
     */
    data object Unreachable : ManifestResult // network / other status / unparseable
}
