/*
 * Four failure kinds sit under one sealed base, so a when over them covers every case.
 */
package com.bellavan.cue.core.offline

/** Failures of the offline store's disk and transport work. */
sealed class OfflineStoreException(message: String) : Exception(message) {
    /**
     * Download throws this when a manifest file has no resolvable URL, and the store reports it as
     * Failed.
     */
    class Io(message: String) : OfflineStoreException(message)
    class IllegalPath(path: String) : OfflineStoreException("illegal path $path")
    class MissingFile(path: String) : OfflineStoreException("missing file $path")
    class VerificationFailed(path: String) : OfflineStoreException("verification failed for $path")
}
