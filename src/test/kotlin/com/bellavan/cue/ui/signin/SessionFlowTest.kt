/*
 * Runs CueSession against a stub server through an OkHttp client whose cookies live in
 * WebViewCookieJar, so session cookies persist between calls. The email test drives SignInModel
 * with the submit helpers through an invalid address, a rejected code and then the accepted code.
 * It then signs out and bootstraps again. The Google test asks the session for an authorization
 * start URL and follows it by hand to the server's redirect. It checks that a callback is only
 * redeemed with the state of the newest request.
 */
package com.bellavan.cue.ui.signin

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.bellavan.cue.R
import com.bellavan.cue.core.AppConfig
import com.bellavan.cue.core.AuthEndpoints
import com.bellavan.cue.core.CueApi
import com.bellavan.cue.core.CueSession
import com.bellavan.cue.core.NativeAuthorizationCallback
import com.bellavan.cue.core.UiText
import com.bellavan.cue.core.WebViewCookieJar
import com.bellavan.cue.stub.StubServer
import com.bellavan.cue.stub.lastSignInCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Sign-in, sign-out and the Google redeem through the app's session against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SessionFlowTest {
    private val server = StubServer().start()
    private val client = OkHttpClient.Builder().cookieJar(WebViewCookieJar()).build()
    /**
     * Built in a run block so the origin override is saved before the config that CueSession reads
     * is created.
     */
    private val session: CueSession = run {
        // The app's own server-origin setting points it at the stand-in.
        AppConfig.create(ApplicationProvider.getApplicationContext()).setServerOriginOverride(server.origin)
        val config = AppConfig.create(ApplicationProvider.getApplicationContext())
        CueSession(config, CueApi(config, client))
    }
    /**
     * Handed to signInSubmitEmail for its background work and cancelled in stop together with the
     * server.
     */
    private val scope = CoroutineScope(Dispatchers.Default)

    @After fun stop() { scope.cancel(); server.stop() }

    @Test
    fun emailCodeSignsInAndSignOutEndsTheSession() = runBlocking {
        session.bootstrap()
        assertEquals(CueSession.State.SignedOut, session.state.value)
        val model = SignInModel()
        model.email = "ada@"
        // An address with nothing after the @ is refused locally with the invalid-email message.
        signInSubmitEmail(model, session, scope)
        assertEquals(UiText.Res(R.string.signin_invalid_email), model.emailError)
        // Surrounding spaces are tolerated; the signed-in state later names the trimmed address.
        model.email = " ada@bellavan.test "
        signInSubmitEmail(model, session, scope)
        assertEquals(SignInModel.Step.Code, model.step)
        val issued = server.lastSignInCode()!!
        // Picks a code different from the issued one, so the wrong-code path runs whatever the
        // server issued.
        model.code = if (issued == "000000") "111111" else "000000"
        signInSubmitCode(model, session)
        assertEquals(UiText.Res(R.string.signin_code_rejected), model.codeError)
        assertEquals(CueSession.State.SignedOut, session.state.value)
        model.code = issued
        signInSubmitCode(model, session)
        assertEquals(CueSession.State.SignedIn("ada@bellavan.test"), session.state.value)
        session.signOut()
        // Bootstrapping again after sign-out must find no session and no remembered account.
        session.bootstrap()
        assertEquals(CueSession.State.SignedOut, session.state.value)
        assertEquals(null, session.rememberedAccount())
    }

    @Test
    fun googleCallbackRedeemedOnceWithItsOwnState() = runBlocking {
        val request = session.beginGoogleAuth()
        // The Auth Tab's navigation: the stand-in for Google answers the start with the redirect.
        val redirect = client.newBuilder().followRedirects(false).build()
            .newCall(Request.Builder().url(request.startUrl).build()).execute().use { it.header("Location")!! }
        val callback = AuthEndpoints.parseNativeGoogleCallback(Uri.parse(redirect))!!
        // The right code paired with a state other than the issued one is refused.
        assertFalse(session.redeemGoogleCallback(NativeAuthorizationCallback(callback.code, "x".repeat(43))))
        // A fresh begin replaces the pending request, so the original callback is now refused too,
        // even with its own state.
        session.beginGoogleAuth()
        assertFalse(session.redeemGoogleCallback(callback))
        // Only a callback from the newest request signs the account in.
        val again = session.beginGoogleAuth()
        val next = client.newBuilder().followRedirects(false).build()
            .newCall(Request.Builder().url(again.startUrl).build()).execute().use { it.header("Location")!! }
        assertTrue(session.redeemGoogleCallback(AuthEndpoints.parseNativeGoogleCallback(Uri.parse(next))!!))
        assertEquals(CueSession.State.SignedIn("ada@bellavan.test"), session.state.value)
    }
}
