/*
 * Takes a one-time snapshot of the active network from ConnectivityManager for tier selection.
 * Nothing is cached, so each call to read queries the system again. Every failure path gives the
 * same cautious result: not validated, metered, no data saver and zero bandwidth.
 */
package com.bellavan.cue.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * Carrier and user-control signals for the media-tier selector.
 */
public data class MediaNetState(
    val validated: Boolean,
    val metered: Boolean,
    val dataSaver: Boolean,
    val downstreamKbps: Int,
) {
    public companion object {
        public fun read(context: Context): MediaNetState = try {
            val cm = context.getSystemService(ConnectivityManager::class.java)
                ?: return MediaNetState(false, true, false, 0)
            // a null cap set means no usable active network, which must fail closed like every throw here
            val caps = cm.getNetworkCapabilities(cm.activeNetwork)
                ?: return MediaNetState(false, true, false, 0)
            // Metered means the network lacks NOT_METERED, so a network that reports neither
            // capability counts as metered.
            MediaNetState(
                validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
                metered = !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED),
                dataSaver = cm.restrictBackgroundStatus ==
                    ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED,
                downstreamKbps = caps.linkDownstreamBandwidthKbps,
            )
        } catch (e: Exception) {
            // Any exception from the system service gets the same cautious defaults as the null
            // returns above.
            MediaNetState(validated = false, metered = true, dataSaver = false, downstreamKbps = 0)
        }
    }
}
