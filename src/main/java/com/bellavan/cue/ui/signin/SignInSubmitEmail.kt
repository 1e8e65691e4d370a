/*
 * Suspends while SignInModel.submitEmail runs for the session, passing along the caller's
 * coroutine scope.
 */
package com.bellavan.cue.ui.signin

import com.bellavan.cue.core.CueSession

import kotlinx.coroutines.CoroutineScope

internal suspend fun signInSubmitEmail(model: SignInModel, session: CueSession, scope: CoroutineScope) {
    model.submitEmail(session, scope)
}
