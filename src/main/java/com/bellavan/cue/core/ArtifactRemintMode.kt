package com.bellavan.cue.core

// The kind of artifact a re-mint is for: published, a draft preview, or a viewer
// grant with its credentials.
sealed interface ArtifactRemintMode {
    data object Published : ArtifactRemintMode
    data object DraftPreview : ArtifactRemintMode
    /**
     * Only viewer re-mints carry credentials. The other two modes hold no data.
     */
    data class Viewer(val credentials: ViewerCredentials) : ArtifactRemintMode
}
