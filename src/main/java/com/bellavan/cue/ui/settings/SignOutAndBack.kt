/*
 * Clears signed-in state across the graph's stores, signs the session out, then sends the host
 * back.
 */
package com.bellavan.cue.ui.settings

import com.bellavan.cue.core.AppGraph
import com.bellavan.cue.core.CueSession

/**
 * Sign out and send the host back via [onBack].
 *
 * The offline store is told first, while the session is still signed in.
 */
suspend fun signOutAndBack(graph: AppGraph, session: CueSession, onBack: () -> Unit) {
    graph.offlineStore.signedOut()
    graph.heldGrants.signedOut()
    graph.librarySnapshot.clear()
    graph.slideThumbs.signedOut()
    session.signOut()
    // Again, after the session has signed out.
    graph.heldGrants.signedOut()
    // Reached only if every earlier call returns normally; any exception skips navigation.
    onBack()
}
