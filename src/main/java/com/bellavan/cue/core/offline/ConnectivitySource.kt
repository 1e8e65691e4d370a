package com.bellavan.cue.core.offline

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

/**
 * Observes the coarse connection type and replays it into [Connectivity]. A disconnect/loss
 * deterministically drops the state to [Connectivity.Offline].
 */
class ConnectivitySource(context: Context) {
    private val appContext = context.applicationContext
    private var callback: ConnectivityManager.NetworkCallback? = null

    /**
     * Written from ConnectivityManager callbacks and read from other threads. It stays Offline
     * until the first capabilities callback.
     */
    @Volatile
    private var value: Connectivity = Connectivity.Offline

    fun current(): Connectivity = value

    fun start() {
        // Repeat calls are no-ops. callback is set only after registration succeeds, so a failed
        // attempt can be retried.
        if (callback != null) return
        val cm = appContext.getSystemService(ConnectivityManager::class.java) ?: return
        val pendingCb = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                // Needs both INTERNET and VALIDATED; a connected but unvalidated network counts as
                // Offline.
                value = classify(capabilities)
            }
            // Only the default network is tracked. Losing it sets Offline until a new default
            // network reports its capabilities.
            override fun onLost(network: Network) {
                // A loss drops to Offline immediately.
                value = Connectivity.Offline
            }
            override fun onUnavailable() {
                value = Connectivity.Offline
            }
        }
        try {
            cm.registerDefaultNetworkCallback(pendingCb)
            callback = pendingCb
        } catch (_: Exception) {}
    }

    fun stop() {
        val cb = callback ?: return
        // Cleared before unregistering, so a second stop does nothing even if unregistering
        // throws.
        callback = null
        val cm = appContext.getSystemService(ConnectivityManager::class.java) ?: return
        try { cm.unregisterNetworkCallback(cb) } catch (_: Exception) {}
    }

    /** Availability-derived tri-state (never "is this a Wi-Fi interface"). */
    private fun classify(c: NetworkCapabilities): Connectivity {
        if (!c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return Connectivity.Offline
        if (!c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) return Connectivity.Offline
        return if (c.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED))
            Connectivity.Unmetered else Connectivity.Metered
    }
}
