package com.bellavan.cue.core

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.HttpUrl

/**
 * Holds the most recent supported Cue deep link until it is taken or cleared.
 */
class DeepLinkRouter {
    private val _pending = MutableStateFlow<CueDeepLink?>(null)

    /** The newest accepted link, retained until [take] or [clear]. */
    val pending: StateFlow<CueDeepLink?> = _pending.asStateFlow()

    fun receive(raw: String?, appOrigin: HttpUrl): CueDeepLink {
        val link = CueDeepLink.parse(raw, appOrigin)
        // An unsupported link is still returned, but it also drops any earlier pending link.
        _pending.value = link.takeIf { it !is CueDeepLink.Unsupported }
        return link
    }

    /**
     * Reads and then clears, so a second take returns null until another link arrives.
     */
    fun take(): CueDeepLink? {
        val value = _pending.value
        _pending.value = null
        return value
    }

    fun clear() {
        _pending.value = null
    }
}
