/*
 * Passes the finish of a Google sign-in, with an optional native authorization callback, to
 * SignInModel.completeGoogle.
 */
package com.bellavan.cue.ui.signin

import com.bellavan.cue.core.CueSession
import com.bellavan.cue.core.NativeAuthorizationCallback

internal suspend fun signInCompleteGoogle(
    model: SignInModel,
    session: CueSession,
    callback: NativeAuthorizationCallback?,
) {
    model.completeGoogle(session, callback)
}
