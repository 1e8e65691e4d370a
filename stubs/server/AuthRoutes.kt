// Stand-in for the backend's Auth.js endpoints (session, csrf, providers, email one-time codes, sign-out), for
// Google (the native PKCE start and its code redeem), and for `/api/app-config` and `/api/me/prefs`.
// Accounts come from seed.json "accounts"; caption languages from seed.json "appConfig".
// Other route files get the signed-in account of a request with `call.account()` / `call.requireAccount()`.
package com.bellavan.cue.stub

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

const val SESSION_COOKIE = "authjs.session-token"
const val CSRF_COOKIE = "authjs.csrf-token"

class AuthState(seed: JsonObject) {
    class Account(val email: String, val name: String?, val google: Boolean, var prefs: JsonObject)
    class EmailCode(val code: String, val expiresAt: Long)
    class GoogleGrant(val email: String, val clientId: String, val redirectUri: String, val challenge: String,
                      val state: String, val nonce: String)

    val accounts = ConcurrentHashMap<String, Account>()
    /**
     * Sessions stay here until sign-out and never lapse, even though the session endpoint reports
     * a 30-day `expires`; Auth.js drops a session once its maxAge has passed.
     */
    val sessions = ConcurrentHashMap<String, String>()          // session token → email
    val csrf = ConcurrentHashMap.newKeySet<String>()
    val codes = ConcurrentHashMap<String, EmailCode>()           // email → its current code
    val grants = ConcurrentHashMap<String, GoogleGrant>()        // Google code → what its start asked
    @Volatile var lastCode: String? = null
    @Volatile var codeTtlMs: Long = 10 * 60_000L
    val captionLanguages: JsonArray =
        (seed["appConfig"] as? JsonObject)?.get("captionLanguages") as? JsonArray ?: JsonArray(emptyList())

    init {
        (seed["accounts"] as? JsonArray)?.forEach { a ->
            val o = a.jsonObject
            val email = o.getValue("email").jsonPrimitive.content.lowercase()
            accounts[email] = Account(email, o["name"]?.jsonPrimitive?.contentOrNull,
                o["google"]?.jsonPrimitive?.content == "true", (o["prefs"] as? JsonObject) ?: JsonObject(emptyMap()))
        }
    }

    fun account(email: String): Account = accounts.getOrPut(email) { Account(email, null, false, JsonObject(emptyMap())) }

    /** Opens a session for [email] and returns its token (the session cookie's value). */
    fun openSession(email: String): String = token().also { sessions[it] = email; account(email) }
}

private val random = SecureRandom()
private fun token(): String = ByteArray(32).also(random::nextBytes).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
private fun sha256Url(s: String): String = Base64.getUrlEncoder().withoutPadding()
    .encodeToString(MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8)))

val StubServer.auth: AuthState get() = area("auth") { AuthState(seed) }

/** The last email sign-in code issued (the start command's `$code`). */
fun StubServer.lastSignInCode(): String? = auth.lastCode

/** Signs [email] in without the code flow; returns the session cookie value (`SESSION_COOKIE=<value>`). */
fun StubServer.sessionFor(email: String): String = auth.openSession(email.lowercase())

/** The signed-in account (email) of this request, from its session cookie, or null. */
fun Call.account(): String? = cookie(SESSION_COOKIE)?.let { server.auth.sessions[it] }

/** The signed-in account, or null after answering 401. */
fun Call.requireAccount(): String? = account() ?: run { error(401, "Not signed in", "unauthenticated"); null }

private fun Call.csrfOk(): Boolean {
    val sent = form["csrfToken"] ?: return false
    return sent == cookie(CSRF_COOKIE) && sent in server.auth.csrf
}

private fun sessionJson(a: AuthState.Account): JsonObject = buildJsonObject {
    put("user", buildJsonObject { put("email", a.email); a.name?.let { put("name", it) } })
    put("expires", java.time.Instant.now().plusSeconds(30L * 86_400).toString())
    put("prefs", a.prefs)
}

fun StubServer.authRoutes() {
    route("GET", "/api/auth/session") { call ->
        val email = call.account()
        call.respond(200, email?.let { sessionJson(auth.account(it)) } ?: JsonObject(emptyMap()))
    }
    route("GET", "/api/auth/csrf") { call ->
        val t = call.cookie(CSRF_COOKIE)?.takeIf { it in auth.csrf } ?: token().also { auth.csrf += it }
        call.setCookie(CSRF_COOKIE, t)
        call.respond(200, buildJsonObject { put("csrfToken", t) })
    }
    route("GET", "/api/auth/providers") { call ->
        call.respond(200, buildJsonObject {
            for ((id, name, type) in listOf(Triple("email", "Email", "email"), Triple("google", "Google", "oidc")))
                put(id, buildJsonObject { put("id", id); put("name", name); put("type", type)
                    put("signinUrl", "$origin/api/auth/signin/$id"); put("callbackUrl", "$origin/api/auth/callback/$id") })
        })
    }
    route("POST", "/api/auth/signin/email") { call ->
        if (!call.csrfOk()) return@route call.error(403, "CSRF token missing or wrong", "MissingCSRF")
        val email = call.form["email"]?.trim()?.lowercase().orEmpty()
        if (!Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(email)) return@route call.error(400, "Invalid email address", "EmailSignin")
        // Auth.js's email provider mails a link with a long random token and keeps only its hash;
        // this stub makes a six-digit code, holds it as is and writes it to the log instead of
        // mailing it.
        val code = "%06d".format(random.nextInt(1_000_000))
        auth.codes[email] = AuthState.EmailCode(code, System.currentTimeMillis() + auth.codeTtlMs)
        auth.lastCode = code
        StubServer.log("sign-in code for $email: $code")
        call.respond(200, buildJsonObject { put("url", "$origin/api/auth/verify-request?provider=email&type=email") })
    }
    route("GET", "/api/auth/callback/email") { call ->
        val email = call.query["email"]?.trim()?.lowercase().orEmpty()
        val held = auth.codes[email]
        when {
            // Auth.js answers this callback with redirects: to the callback URL on success, to its
            // error page with `error=Verification` otherwise. Here both come back as JSON.
            held == null || held.code != call.query["token"] -> call.error(401, "The code is wrong", "Verification")
            held.expiresAt < System.currentTimeMillis() -> { auth.codes.remove(email); call.error(401, "The code has expired", "Verification") }
            else -> {
                auth.codes.remove(email)
                call.setCookie(SESSION_COOKIE, auth.openSession(email), 30 * 86_400)
                call.respond(200, buildJsonObject { put("url", call.query["callbackUrl"] ?: "/") })
            }
        }
    }
    // Google stand-in: the start signs in the seeded Google account and sends the browser back with a code.
    route("GET", "/auth/app-start") { call ->
        val q = call.query
        val email = auth.accounts.values.firstOrNull { it.google }?.email
        val redirect = q["redirect_uri"].orEmpty()
        if (q["provider"] != "google" || q["code_challenge_method"] != "S256" || email == null ||
            listOf("client_id", "state", "nonce", "code_challenge").any { q[it].isNullOrEmpty() } || !redirect.startsWith("https://"))
            return@route call.error(400, "Bad authorization request", "invalid_request")
        val code = token()
        auth.grants[code] = AuthState.GoogleGrant(email, q.getValue("client_id"), redirect, q.getValue("code_challenge"),
            q.getValue("state"), q.getValue("nonce"))
        call.exchange.responseHeaders.set("Location", "$redirect?code=$code&state=${q["state"]}")
        call.respondBytes(302, "text/plain", ByteArray(0))
    }
    route("POST", "/api/auth/native/redeem") { call ->
        val b = call.json()
        fun f(k: String) = (b[k] as? JsonPrimitive)?.contentOrNull.orEmpty()
        val grant = auth.grants.remove(f("code"))
        if (grant == null || grant.clientId != f("client_id") || grant.redirectUri != f("redirect_uri") ||
            grant.state != f("state") || grant.nonce != f("nonce") || grant.challenge != sha256Url(f("code_verifier")))
            return@route call.error(400, "The authorization code is not valid", "invalid_grant")
        call.setCookie(SESSION_COOKIE, auth.openSession(grant.email), 30 * 86_400)
        call.respond(200, buildJsonObject { put("ok", true) })
    }
    route("POST", "/api/auth/signout") { call ->
        if (!call.csrfOk()) return@route call.error(403, "CSRF token missing or wrong", "MissingCSRF")
        call.cookie(SESSION_COOKIE)?.let { auth.sessions.remove(it) }
        call.setCookie(SESSION_COOKIE, "", 0)
        call.respond(200, buildJsonObject { put("url", "$origin/") })
    }
    route("GET", "/api/app-config") { call ->
        call.respond(200, buildJsonObject { put("roomOrigin", origin); put("captionLanguages", auth.captionLanguages) })
    }
    route("GET", "/api/me/prefs") { call ->
        val email = call.requireAccount() ?: return@route
        call.respond(200, auth.account(email).prefs)
    }
    route("PATCH", "/api/me/prefs") { call ->
        val email = call.requireAccount() ?: return@route
        val a = auth.account(email)
        val patch = call.json()
        val merged = a.prefs.toMutableMap()
        for (key in listOf("readingLang", "spokenLang")) {
            val v = patch[key] ?: continue
            when {
                v is JsonNull -> merged.remove(key)
                v is JsonPrimitive && v.isString && Regex("^[A-Za-z]{2,3}(-[A-Za-z0-9]{2,8}){0,3}$").matches(v.content) -> merged[key] = v
                else -> return@route call.error(400, "Invalid language tag for $key", "invalid_lang")
            }
        }
        a.prefs = JsonObject(merged)
        call.respond(200, a.prefs)
    }
}
