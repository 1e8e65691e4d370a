package com.bellavan.cue.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log

/**
 * Watches for a newly arrived internet network and calls back so the room can
 * reconnect. Networks already present at registration are not arrivals, and
 * reactions are rate-limited by [NetworkReactPolicy].
 */
class RoomNetworkWatcher(
    context: Context,
    private val nowMs: () -> Double = { System.currentTimeMillis().toDouble() },
) {
    // Holds the application context so the watcher does not keep the caller's context alive.
    private val appContext = context.applicationContext
    private var callback: ConnectivityManager.NetworkCallback? = null
    // Null until the first reaction; shouldReact compares new arrivals against it.
    private var lastReactedAtMs: Double? = null

    /** Register the watcher. No-op if already started. */
    fun start(onAvailable: () -> Unit) {
        if (callback != null) return
        val cm = appContext.getSystemService(ConnectivityManager::class.java) ?: return
        // registerNetworkCallback also calls onAvailable for networks that already match. Seeding
        // the gate keeps those from being treated as arrivals.
        val gate = NetworkArrivalGate(currentInternetNetworks(cm))
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onLost(network: Network) {
                // Maintain the usable-network set so a later arrival is still a change.
                gate.onLost(network)
            }
            override fun onAvailable(network: Network) {
                // Act only on a network the gate sees as newly arrived.
                if (gate.onAvailable(network)) {
                    val now = nowMs()
                    if (NetworkReactPolicy.shouldReact(lastReactedAtMs, now)) {
                        // Stamped only when reacting, so suppressed arrivals never extend the
                        // rate-limit window.
                        lastReactedAtMs = now
                        Log.i("cue.rooms", "network available — reconnecting room")
                        onAvailable()
                    }
                }
            }
        }
        try {
            cm.registerNetworkCallback(
                NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build(),
                cb,
            )
            // Set only after registration succeeds. A failed start leaves callback null, so start
            // can be retried and stop does nothing.
            callback = cb
        } catch (e: Exception) {
            Log.i("cue.rooms", "network callback not registered: ${e.message}")
        }
    }

    /**
     * The networks usable for the internet right now — seeds [NetworkArrivalGate]
     * so a route present at registration is not an "arrival".
     */
    private fun currentInternetNetworks(cm: ConnectivityManager): List<Network> =
        try {
            cm.allNetworks.filter { n ->
                cm.getNetworkCapabilities(n)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
            }
        } catch (e: Exception) {
            // With an empty seed, every network reported after registration counts as an arrival.
            emptyList()
        }

    /** Unregister. No-op if not started. */
    fun stop() {
        val cb = callback ?: return
        // Cleared before unregistering, so a second stop is a no-op and start can register again.
        callback = null
        val cm = appContext.getSystemService(ConnectivityManager::class.java) ?: return
        try {
            cm.unregisterNetworkCallback(cb)
        } catch (_: Exception) {
        }
    }
}
