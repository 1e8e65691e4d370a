package com.bellavan.cue.core

import android.util.Log
import android.webkit.CookieManager
import com.bellavan.cue.core.offline.OfflineStoreLogic
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Session glue: bootstrap probing, sign-in through the site's /api/auth endpoints,
 * the remembered account, sign-out, and the offline fallback (the remembered
 * account identity). Everything goes through [CueApi].
 */
class CueSession(
    private val config: AppConfig,
    private val api: CueApi,
    /** Receives the signed-in account's prefs snapshot, or null to clear it (sign-out, offline). */
    private val onPrefs: (UserPrefs?) -> Unit = {},
    private val accounts: AccountMemory = AccountMemory.inMemory(),
) {
    sealed interface State {
        data object Loading : State
        data object SignedOut : State
        data class SignedIn(val email: String) : State
    }

    // Stays Loading until the first bootstrap settles it.
    private val _state = MutableStateFlow<State>(State.Loading)
    val state: StateFlow<State> = _state.asStateFlow()

    private val csrfJson = Json { ignoreUnknownKeys = true }
    // Only one Google request is held; calling beginGoogleAuth again replaces it, so a callback
    // for the older request no longer matches its state.
    private var pendingNativeAuthorization: NativeAuthorizationRequest? = null

    /** Probe the session via [CueApi.getSession] and settle the state. */
    suspend fun bootstrap() {
        val answer = try {
            BootstrapAnswer.Answered(api.getSession())
        } catch (e: CueApiException) {
            // A completed HTTP response (status > 0) means the site answered without a session.
            if (e.status > 0) BootstrapAnswer.AnsweredNoSession else BootstrapAnswer.Unreachable
        } catch (_: Exception) {
            BootstrapAnswer.Unreachable
        }
        _state.value = when (answer) {
            is BootstrapAnswer.Answered -> {
                val email = answer.info.user?.email
                if (!email.isNullOrEmpty()) {
                    onPrefs(answer.info.prefs)
                    // The account is remembered only after the site confirms a session, so the
                    // offline fallback never invents an identity.
                    accounts.write(RememberedAccount(email, OfflineStoreLogic.accountDigest(email)))
                    State.SignedIn(email)
                } else {
                    onPrefs(null)
                    State.SignedOut
                }
            }
            BootstrapAnswer.AnsweredNoSession -> {
                onPrefs(null)
                State.SignedOut
            }
            // Offline fallback: identity comes only from the local remembered-account record.
            BootstrapAnswer.Unreachable -> {
                onPrefs(null)
                // Prefs are cleared even when offline sign-in succeeds, because no fresh snapshot
                // was received.
                accounts.read()?.let { State.SignedIn(it.email) } ?: State.SignedOut
            }
        }
    }

    /** The last signed-in account remembered locally, or null. */
    fun rememberedAccount(): RememberedAccount? = accounts.read()

    /** The configured sign-in providers; empty when they can't be fetched. */
    suspend fun availableAuthProviders(): Set<String> = try {
        val url = AuthEndpoints.providersUrl(config.appOrigin)
        val answer = api.send(url, "GET")
        AuthEndpoints.parseProviders(answer.body)
    } catch (_: Exception) {
        emptySet()
    }

    // --- sign-in (email code): CSRF token first, then the send ---

    @Throws(CueApiException::class)
    suspend fun requestEmailCode(email: String) {
        val csrf = fetchCsrfToken()
        val url = config.appOrigin.resolve("/api/auth/signin/email")
            ?: throw CueApiException(-1, null)
        val answer = api.send(
            url, "POST",
            "application/x-www-form-urlencoded",
            AuthEndpoints.signinEmailForm(csrf, email),
        )
        // Any 2xx or 3xx response counts as sent; the email form answer may be a redirect.
        if (answer.code !in 200..399) throw CueApiException(answer.code, null)
    }

    /**
     * Verify the code natively (GET callback), then bootstrap the session it set.
     * @return true once signed in
     */
    suspend fun redeem(token: String, email: String): Boolean {
        val url = AuthEndpoints.callbackUrl(config.appOrigin, token, email)
        try {
            api.send(url, "GET")
        } catch (_: Exception) {
            // result and failures ignored; bootstrap decides
        }
        // Always re-probed, even if the callback request threw: whatever session cookie it managed
        // to set decides the outcome.
        bootstrap()
        return state.value is State.SignedIn
    }

    fun beginGoogleAuth(): NativeAuthorizationRequest =
        AuthEndpoints.nativeGoogleRequest(config.appOrigin).also { pendingNativeAuthorization = it }

    suspend fun redeemGoogleCallback(callback: NativeAuthorizationCallback): Boolean {
        val pending = pendingNativeAuthorization
        // Cleared before the checks, so each pending request can be redeemed at most once, and a
        // repeated or stray callback finds nothing to match.
        pendingNativeAuthorization = null
        if (pending == null || callback.state != pending.state) return false
        val body = buildJsonObject {
            put("code", callback.code)
            put("client_id", "cue-android")
            put("redirect_uri", pending.redirectUri)
            put("code_verifier", pending.verifier)
            put("state", pending.state)
            put("nonce", pending.nonce)
        }
        val url = config.appOrigin.resolve("/api/auth/native/redeem") ?: return false
        val answer = try {
            api.send(url, "POST", "application/json", body.toString())
        } catch (_: Exception) {
            return false
        }
        // Only exactly 200 is accepted; other success or redirect codes count as failure.
        if (answer.code != 200) return false
        bootstrap()
        return state.value is State.SignedIn
    }

    // --- sign-out: revoke server-side, then wipe the platform cookie store ---

    suspend fun signOut() {
        // The server sign-out needs the current session cookies, so it must run before
        // clearCookies wipes them.
        serverSignOut()
        clearCookies()
        accounts.write(null)
        onPrefs(null)
        _state.value = State.SignedOut
    }

    private suspend fun serverSignOut() {
        try {
            val csrf = fetchCsrfToken()
            val url = config.appOrigin.resolve("/api/auth/signout") ?: return
            api.send(
                url, "POST",
                "application/x-www-form-urlencoded",
                "csrfToken=${percentEncodeAlphanumeric(csrf)}&json=true",
            )
        } catch (_: Exception) {
            // best-effort: a failed logout still gets its local cookies wiped
        }
    }

    @Throws(CueApiException::class)
    private suspend fun fetchCsrfToken(): String {
        val url = config.appOrigin.resolve("/api/auth/csrf")
            ?: throw CueApiException(-1, null)
        val answer = api.send(url, "GET")
        val token = try {
            val root = csrfJson.parseToJsonElement(answer.body).jsonObject
            root["csrfToken"]?.jsonPrimitive?.content
        } catch (_: Exception) {
            null
        }
        // A missing or unparseable token is reported as status -1, the same as an unresolvable
        // URL.
        return token ?: throw CueApiException(-1, null)
    }

    /** Clear ALL cookies in the platform store (the WebView shares it). */
    private fun clearCookies() {
        try {
            val cm = CookieManager.getInstance() ?: return
            cm.removeAllCookies(null)
            cm.flush()
        } catch (e: Exception) {
            Log.i("cueSession", "cookie purge failed: ${e.message}")
        }
    }

    /** Keeps ASCII letters and digits, percent-encodes every other UTF-8 byte. */
    private fun percentEncodeAlphanumeric(value: String): String {
        val builder = StringBuilder()
        for (b in value.toByteArray(Charsets.UTF_8)) {
            // Kotlin bytes are signed; masking turns e.g. -61 into 195 (0xC3) so it is encoded as
            // a single unsigned byte.
            val i = b.toInt() and 0xff
            val c = i.toChar()
            if (c in '0'..'9' || c in 'A'..'Z' || c in 'a'..'z') {
                builder.append(c)
            } else {
                // A space becomes "%20", a byte like 0x0A becomes "%0A" thanks to the padding, and
                // "é" (two UTF-8 bytes) becomes "%C3%A9".
                builder.append('%').append(i.toString(16).uppercase(Locale.ROOT).padStart(2, '0'))
            }
        }
        return builder.toString()
    }

    // --- bootstrap probe answers ---

    private sealed interface BootstrapAnswer {
        data class Answered(val info: SessionInfo) : BootstrapAnswer
        data object AnsweredNoSession : BootstrapAnswer
        data object Unreachable : BootstrapAnswer
    }
}
