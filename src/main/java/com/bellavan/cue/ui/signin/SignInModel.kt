/*
 * Holds Compose-observable sign-in state and drives the email-code and Google flows against a
 * CueSession passed into each suspend call. submitEmail trims and validates the address, requests
 * a code, moves to the Code step and starts a countdown launched in the caller's scope. resendCode
 * and submitCode are gated by the busy flags and that countdown. Google sign-in takes two calls:
 * beginGoogle marks it running, and completeGoogle records the outcome.
 */
package com.bellavan.cue.ui.signin

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bellavan.cue.R
import com.bellavan.cue.core.AuthEndpoints
import com.bellavan.cue.core.CueApiException
import com.bellavan.cue.core.CueSession
import com.bellavan.cue.core.NativeAuthorizationCallback
import com.bellavan.cue.core.UiText
import com.bellavan.cue.core.UserFacingError
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Presentation state and effects for email-OTP and Google sign-in. The
 * navigation ladder (hero → email → code) and the 30-second resend cooldown live
 * here; the session is passed in by the caller.
 *
 * Errors are [UiText] — a resource id (or, for send failures, a status-dependent
 * id) resolved to localized copy at render time.
 */
class SignInModel {
    enum class Step { Hero, Email, Code }

    var step by mutableStateOf(Step.Hero)

    var email by mutableStateOf("")

    var code by mutableStateOf("")

    var emailError by mutableStateOf<UiText?>(null)

    var codeError by mutableStateOf<UiText?>(null)

    var googleError by mutableStateOf<UiText?>(null)

    var isSending by mutableStateOf(false)

    var isRedeeming by mutableStateOf(false)

    var googleAvailable by mutableStateOf(false)

    var isGoogleRunning by mutableStateOf(false)

    var resendCooldown by mutableIntStateOf(0)

    /**
     * The countdown coroutine. Only its loop lowers resendCooldown, so cancelling the job freezes
     * the count at its current value.
     */
    private var cooldownJob: Job? = null

    /** Asks the session whether "Continue with Google" should be offered. */
    suspend fun loadProviders(session: CueSession) {
        googleAvailable = session.availableAuthProviders().contains("google")
    }

    /**
     * Returns to the first step and clears both entry fields and their errors. googleError, the
     * busy flags and resendCooldown are left as they are.
     */
    fun reset() {
        cooldownJob?.cancel()
        step = Step.Hero
        email = ""
        code = ""
        emailError = null
        codeError = null
    }

    /**
     * Keeps the typed email so the user can edit it rather than retype it.
     */
    fun changeEmail() {
        cooldownJob?.cancel()
        code = ""
        codeError = null
        step = Step.Email
    }

    suspend fun submitEmail(
        session: CueSession,
        scope: CoroutineScope,
    ) {
        val normalized = email.trim()
        // Writes the trimmed value back, so the field shows the sent address and resendCode later
        // reuses that same address.
        email = normalized
        emailError = null
        if (!AuthEndpoints.isValidEmail(normalized)) {
            emailError = UiText.Res(R.string.signin_invalid_email)
            return
        }
        isSending = true
        try {
            session.requestEmailCode(normalized)
            code = ""
            codeError = null
            step = Step.Code
            startCooldown(scope)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emailError = UserFacingError.message(e, sendFailure(e, R.string.signin_send_failed))
        } finally {
            isSending = false
        }
    }

    suspend fun resendCode(
        session: CueSession,
        scope: CoroutineScope,
    ) {
        // Blocks a resend while the countdown is above zero or a send is in flight. A successful
        // resend restarts the countdown at 30.
        if (resendCooldown != 0 || isSending) return
        isSending = true
        try {
            session.requestEmailCode(email)
            codeError = null
            startCooldown(scope)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            codeError = UserFacingError.message(e, sendFailure(e, R.string.signin_resend_failed))
        } finally {
            isSending = false
        }
    }

    suspend fun submitCode(session: CueSession) {
        // An incomplete code returns silently, with no error shown.
        if (isRedeeming || !AuthEndpoints.isCodeComplete(code)) return
        val value = AuthEndpoints.normalizedCode(code)
        isRedeeming = true
        try {
            val ok = session.redeem(value, email)
            // A false result clears the code for retyping. Exceptions from redeem are not caught
            // here; only the finally block resets isRedeeming.
            if (!ok) {
                codeError = UiText.Res(R.string.signin_code_rejected)
                code = ""
            }
        } finally {
            isRedeeming = false
        }
    }

    fun beginGoogle() {
        googleError = null
        isGoogleRunning = true
    }

    suspend fun completeGoogle(
        session: CueSession,
        callback: NativeAuthorizationCallback?,
    ) {
        isGoogleRunning = false
        // A null callback short-circuits to failure without calling the session.
        val accepted = callback != null && session.redeemGoogleCallback(callback)
        if (!accepted) {
            googleError = UiText.Res(R.string.signin_google_failed)
        }
    }

    /**
     * A CueApiException with a positive status, such as 400, gives the check-address message. Any
     * other exception, or a status of 0 or null, gives the generic id.
     */
    private fun sendFailure(
        e: Exception,
        generic: Int,
    ): UiText =
        if ((e as? CueApiException)?.status?.let { it > 0 } == true) {
            UiText.Res(R.string.signin_send_failed_check_address)
        } else {
            UiText.Res(generic)
        }

    private fun startCooldown(scope: CoroutineScope) {
        // Counts 30 one-second ticks, so resend opens again after about 30 seconds. Any earlier
        // countdown is cancelled so that two loops never decrement at once.
        resendCooldown = 30
        cooldownJob?.cancel()
        cooldownJob =
            scope.launch {
                while (resendCooldown > 0) {
                    delay(1_000)
                    resendCooldown -= 1
                }
            }
    }
}
