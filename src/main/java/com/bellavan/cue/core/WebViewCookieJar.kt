package com.bellavan.cue.core

import android.webkit.CookieManager
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * Bridges OkHttp's [CookieJar] to the Android [CookieManager], the same cookie store the
 * WebView uses. Native HTTP calls and WebView pages therefore share one set of cookies,
 * with no separate jar or file to keep coherent.
 */
class WebViewCookieJar : CookieJar {

    private val cookieManager = CookieManager.getInstance().apply {
        setAcceptCookie(true)
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        // `getCookie` returns `null` when the store holds nothing for the url; parse the
        // `name=v; name2=v2` header back into OkHttp cookies scoped to this host.
        val raw = cookieManager.getCookie(url.toString())?.takeIf { it.isNotBlank() } ?: return emptyList()
        return raw.split(';')
            .mapNotNull { part ->
                val idx = part.indexOf('=')
                // Skips parts with no '=' or an empty name before it. Only the first '=' splits,
                // so a value may itself contain '='.
                if (idx <= 0) return@mapNotNull null
                val name = part.substring(0, idx).trim()
                val value = part.substring(idx + 1).trim()
                if (name.isEmpty()) return@mapNotNull null
                runCatching {
                    // Builder rejects invalid names or values; runCatching drops just that cookie
                    // instead of failing the whole request.
                    Cookie.Builder().name(name).value(value).domain(url.host).build()
                }.getOrNull()
            }
    }

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        // Writing through `CookieManager` keeps the WebView and the HTTP client on one store.
        val urlStr = url.toString()
        for (cookie in cookies) {
            cookieManager.setCookie(urlStr, cookie.toString())
        }
        // Persists the store right away, once per response rather than once per cookie.
        cookieManager.flush()
    }
}
