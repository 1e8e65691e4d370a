/*
 * Delegates to SignInModel.submitCode for the session, suspending until it returns.
 */
package com.bellavan.cue.ui.signin

import com.bellavan.cue.core.CueSession

internal suspend fun signInSubmitCode(model: SignInModel, session: CueSession) {
    model.submitCode(session)
}
