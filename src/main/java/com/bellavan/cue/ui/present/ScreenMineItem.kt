package com.bellavan.cue.ui.present

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One screen in the user's own screens list.
 */
@Serializable
data class ScreenMineItem(
    val screenId: String = "",
    val label: String? = null,
    val codename: String? = null,
    val displayName: String? = null,
    val owner: ScreenOwner? = null,
    val myGrantExpiresAt: String? = null,
    val deviceName: String? = null,
    val mode: String? = null,
    val openness: String? = null,
    val idleDeckId: String? = null,
    val shell: String? = null,
    val inUse: Boolean = false,
    val online: Boolean = false,
    val lastSeen: Double? = null,
    val lastSeenAt: String? = null,
    // The viewer's rights on this screen.
    val myRights: String = "present",
    val language: String? = null,
    val binding: ScreenBinding? = null,
    val grants: List<ScreenGrant>? = null,
    val qrPlacement: String? = null,
    val nameCaption: Boolean? = null,
    val idleHoldSlide: Int? = null,
    /** This screen's bookings. */
    val bookings: List<BookingView>? = null,
    /** The host machine's id and name. */
    val machineId: String? = null,
    val machineName: String? = null,
    val dark: Boolean = false,
    val displayAttached: Boolean? = null,
    val displayModel: String? = null,
    /** This screen is its machine's default. */
    val machineDefault: Boolean = false,
    /** The idle loop is paused. */
    val idleLoopPaused: Boolean = false,
    val idleDeckSet: Boolean = false,
    /** Serialized as "showing"; Unreported when nothing has been reported. */
    @SerialName("showing")
    @Serializable(with = ScreenShowingStateSerializer::class)
    val showingState: ScreenShowingState = ScreenShowingState.Unreported,
) {
    /**
     * Null whenever showingState is not a Report, including the Unreported default used when
     * "showing" is absent from the payload. A null here therefore cannot tell "nothing reported"
     * apart from any other non-Report state; read showingState directly when that difference
     * matters.
     */
    val showing: ScreenShowing? get() = (showingState as? ScreenShowingState.Report)?.showing
}
