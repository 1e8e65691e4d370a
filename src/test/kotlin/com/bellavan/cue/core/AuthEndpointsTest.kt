/*
 * Checks AuthEndpoints' email and code validation, its parsing of the native Google callback, and
 * how DeepLinkRouter holds and hands out a pending link. The tests run under Robolectric with a
 * plain Application so that android.net.Uri works.
 */
package com.bellavan.cue.core

import android.net.Uri
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AuthEndpointsTest {
    @Test
    fun emailAndCodeChecks() {
        assertTrue(AuthEndpoints.isValidEmail(" ada@bellavan.test "))
        listOf("ada", "@x.io", "a@b", "a@.io", "a@io.", "a b@x.io", "a@b@x.io").forEach { assertFalse(it, AuthEndpoints.isValidEmail(it)) }
        // Spaces and the dash are stripped, and the expected value shows the result is cut to six
        // digits, dropping the trailing 7.
        assertEquals("123456", AuthEndpoints.normalizedCode(" 12 34-567"))
        assertTrue(AuthEndpoints.isCodeComplete("12 34-56"))
        // A letter in place of the sixth digit leaves the code incomplete.
        assertFalse(AuthEndpoints.isCodeComplete("12345a"))
    }

    @Test
    fun googleCallbackParsedOnlyFromItsOwnRedirect() {
        val code = "a".repeat(43)
        val state = "S".repeat(43)
        val ok = AuthEndpoints.parseNativeGoogleCallback(Uri.parse("${AuthEndpoints.NATIVE_REDIRECT_URI}?code=$code&state=$state"))
        assertEquals(NativeAuthorizationCallback(code, state), ok)
        // The start request sends the same redirect the parser accepts.
        val start = AuthEndpoints.nativeGoogleRequest("https://presenter.example".toHttpUrl()).startUrl
        assertEquals(AuthEndpoints.NATIVE_REDIRECT_URI, start.queryParameter("redirect_uri"))
        // Each of these differs from the accepted callback: two use another base URI, one adds an
        // extra parameter and one carries a code shorter than the 43 characters accepted above.
        listOf(
            "https://auth.example/auth/native/callback/android?code=$code&state=$state",
            "${AuthEndpoints.NATIVE_REDIRECT_URI}?code=$code&state=$state&x=1",
            "${AuthEndpoints.NATIVE_REDIRECT_URI}?code=short&state=$state",
            "http://app.example/auth/native/callback/android?code=$code&state=$state",
        ).forEach { assertNull(it, AuthEndpoints.parseNativeGoogleCallback(Uri.parse(it))) }
    }

    @Test
    fun routerHoldsTheLastSupportedLinkUntilTaken() {
        val router = DeepLinkRouter()
        val origin = "https://presenter.example".toHttpUrl()
        router.receive("https://presenter.example/view/d1", origin)
        assertEquals("d1", (router.pending.value as CueDeepLink.DeckLink).deckId)
        // An unsupported link is returned to the caller and also clears the link that was still
        // pending.
        assertTrue(router.receive("https://elsewhere.example/view/d1", origin) is CueDeepLink.Unsupported)
        assertNull(router.pending.value)
        router.receive("https://presenter.example/cast?s=n9", origin)
        // take hands over the pending link once and clears it, so the next call returns null.
        assertEquals(CueDeepLink.Cast("n9"), router.take())
        assertNull(router.take())
    }
}
