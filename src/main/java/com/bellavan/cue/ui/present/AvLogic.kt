package com.bellavan.cue.ui.present

import com.bellavan.cue.R
import com.bellavan.cue.core.UiText
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import okhttp3.HttpUrl

/**
 * Pure A/V + camera-mode logic for the native Cue remote.
 *
 * No Android/IO here — URL building, the deny-first open decision, the
 * permission mapping, and the state parsing are plain and unit-testable.
 */
object AvLogic {
    const val KIND_AUDIO = "audio"
    const val KIND_VIDEO = "video"

    /** Native permission identifiers. */
    const val PERMISSION_RECORD_AUDIO = "android.permission.RECORD_AUDIO"
    const val PERMISSION_CAMERA = "android.permission.CAMERA"

    /**
     * The companion's capture state, as reported in the state's `capture` field:
     * `idle`, `starting`, `on` or `failed`. An unknown value is treated as
     * absent (see [parseState]).
     */
    const val CAPTURE_IDLE = "idle"
    const val CAPTURE_STARTING = "starting"
    const val CAPTURE_ON = "on"
    const val CAPTURE_FAILED = "failed"

    /**
     * The upstream relay's connection state. An unknown/absent value degrades
     * to [MEDIA_IDLE] (see [parseState]).
     */
    const val MEDIA_IDLE = "idle"
    private val KNOWN_MEDIA_STATES = setOf(
        "idle",
        "connecting",
        "connected",
        "reconnecting",
        "failed",
    )
    private val KNOWN_CAPTURE_STATES = setOf(
        CAPTURE_IDLE,
        CAPTURE_STARTING,
        CAPTURE_ON,
        CAPTURE_FAILED,
    )

    /** True when another client than [avClientId] is broadcasting. */
    fun busyElsewhere(broadcaster: String?, avClientId: String): Boolean =
        broadcaster != null && broadcaster != avClientId

    /**
     * The companion page URL for a deck's room on the app origin, or null when
     * there is no room yet.
     */
    fun companionUrl(appOrigin: HttpUrl, deckId: String, roomId: String, avClientId: String): HttpUrl? {
        // No room means no companion URL. addPathSegment percent-encodes deckId, so a "/" inside
        // it stays within one segment.
        if (roomId.isEmpty()) return null
        return appOrigin.newBuilder()
            .addPathSegment("present")
            .addPathSegment(deckId)
            .addPathSegment("av")
            .addQueryParameter("room", roomId)
            .addQueryParameter("clientId", avClientId)
            .addQueryParameter("autostart", "1")
            .build()
    }

    /** Permissions the companion camera needs at open. */
    fun permissionsFor(micOn: Boolean, camOn: Boolean): List<String> = buildList {
        if (micOn) add(PERMISSION_RECORD_AUDIO)
        if (camOn) add(PERMISSION_CAMERA)
    }

    /**
     * The permission backing an individual kind tap.
     * Fails closed (null ⇒ caller ignores the tap) for an unknown kind.
     */
    fun permissionFor(kind: String): String? = when (kind) {
        KIND_AUDIO -> PERMISSION_RECORD_AUDIO
        KIND_VIDEO -> PERMISSION_CAMERA
        else -> null
    }

    /**
     * Deny-first open decision for the camera. Every denied kind is dropped
     * and surfaced as a message. With at least one kind granted we still open
     * (one-sided); with neither we do not open at all, and when no kind was
     * wanted the message says there is no audio/camera to share.
     */
    data class OpenDecision(val micOn: Boolean, val camOn: Boolean, val open: Boolean, val message: UiText?)

    /**
     * Example: mic and cam both wanted, mic granted, cam denied. This gives micOn=true,
     * camOn=false, open=true and CAM_DENIED.
     */
    fun openDecision(wantMic: Boolean, wantCam: Boolean, micGranted: Boolean, camGranted: Boolean): OpenDecision {
        val micOn = wantMic && micGranted
        val camOn = wantCam && camGranted
        val micDenied = wantMic && !micGranted
        val camDenied = wantCam && !camGranted
        val message: UiText? = when {
            micDenied && camDenied -> BOTH_DENIED
            micDenied -> MIC_DENIED
            camDenied -> CAM_DENIED
            // Reached only when nothing was denied, so a denial message always takes precedence
            // over this one.
            !wantMic && !wantCam -> NEEDS_DEVICE
            else -> null
        }
        // Only the granted kinds are activated; the denied ones stay off and
        // the message states the denial. Open when there is anything to activate.
        val open = micOn || camOn
        return OpenDecision(micOn, camOn, open, message)
    }

    /** The per-kind deny message for the tap path (a single-kind tap failed). */
    fun kindDeniedMessage(kind: String): UiText = when (kind) {
        // Any kind other than video, including an unknown one, maps to the mic message.
        KIND_VIDEO -> CAM_DENIED
        else -> MIC_DENIED
    }

    val BOTH_DENIED: UiText = UiText.Res(R.string.present_av_both_denied)
    val MIC_DENIED: UiText = UiText.Res(R.string.present_av_mic_denied)
    val CAM_DENIED: UiText = UiText.Res(R.string.present_av_cam_denied)
    val NEEDS_DEVICE: UiText = UiText.Res(R.string.present_av_needs_device)

    /**
     * Parse a companion state echo defensively: null, malformed or non-object
     * JSON yields null, and any missing field degrades to a safe default (both
     * on, no broadcast, empty detail). An unknown `mediaState` collapses to
     * [MEDIA_IDLE] and an absent/unknown `capture` collapses to `null`.
     */
    data class CueAvState(
        val micOn: Boolean,
        val camOn: Boolean,
        val broadcasting: Boolean,
        val mediaState: String,
        val detail: String,
        val capture: String? = null,
    )

    fun parseState(json: String?): CueAvState? {
        val root = try {
            // A null input, malformed JSON (the parser throws) and valid JSON that is not an
            // object, such as an array or a bare value, all come out as null. A caller therefore
            // gets either a full state or nothing.
            json?.let { Json.parseToJsonElement(it) } as? JsonObject
        } catch (e: Exception) {
            null
        } ?: return null
        val micOn = root.boolOr("micOn", default = true)
        val camOn = root.boolOr("camOn", default = true)
        val broadcasting = root.boolOr("broadcasting", default = false)
        val rawMedia = root.stringOr("mediaState")
        // A missing or non-string field reads as "", which is not in the set, so it also becomes
        // MEDIA_IDLE.
        val mediaState = if (KNOWN_MEDIA_STATES.contains(rawMedia)) rawMedia else MEDIA_IDLE
        val detail = root.stringOr("detail")
        val rawCapture = root.stringOr("capture")
        // Unlike mediaState, an unrecognised capture value becomes null rather than `idle`. That
        // keeps the tap-to-start cover from showing.
        val capture = if (KNOWN_CAPTURE_STATES.contains(rawCapture)) rawCapture else null
        return CueAvState(
            micOn = micOn,
            camOn = camOn,
            broadcasting = broadcasting,
            mediaState = mediaState,
            detail = detail,
            capture = capture,
        )
    }

    private fun JsonObject.boolOr(key: String, default: Boolean): Boolean =
        (this[key] as? JsonPrimitive)?.booleanOrNull ?: default

    private fun JsonObject.stringOr(key: String): String =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: ""

    /**
     * Which device kinds to replay to the companion.
     *
     * Once a replay was done and the companion reports it is `broadcasting`,
     * its state is authoritative and nothing is replayed. Otherwise only the
     * kind(s) whose reported mic/cam state differs from the wanted one are
     * replayed.
     */
    fun replayKinds(
        state: CueAvState,
        wantMic: Boolean,
        wantCam: Boolean,
        alreadyReplayed: Boolean,
    ): List<String> {
        // Only the pair (already replayed, broadcasting) suppresses the replay. If either is
        // false, the mismatch diff below still runs, even after an earlier replay.
        if (alreadyReplayed && state.broadcasting) return emptyList()
        return buildList {
            // Example: the state reports mic on and cam off while both are wanted, so this yields
            // [video] only.
            if (state.micOn != wantMic) add(KIND_AUDIO)
            if (state.camOn != wantCam) add(KIND_VIDEO)
        }
    }

    /**
     * What a kind tap must do, decided by whether the companion is actually
     * broadcasting ([avOn]).
     *
     * - [StartBroadcast]: not broadcasting and the tap turns a kind ON.
     * - [StopBroadcast]: broadcasting and the tap turns the last kind OFF.
     * - [Bridge]: any other tap, forwarded as a plain mic/cam toggle.
     */
    enum class KindTapEffect { StartBroadcast, StopBroadcast, Bridge }

    /**
     * Example: avOn with the mic turning off while the cam is still on gives Bridge. Only turning
     * off the last kind stops the broadcast. Turning a kind on while already broadcasting is also
     * Bridge.
     */
    fun kindTapEffect(avOn: Boolean, turningOn: Boolean, otherKindOn: Boolean): KindTapEffect = when {
        !avOn && turningOn -> KindTapEffect.StartBroadcast
        avOn && !turningOn && !otherKindOn -> KindTapEffect.StopBroadcast
        else -> KindTapEffect.Bridge
    }

    /** The reported on/off state of a kind when known, otherwise the wanted one. */
    fun kindDisplayed(reportedOn: Boolean?, wanted: Boolean): Boolean = reportedOn ?: wanted

    /**
     * Map the companion's media state to its plain-UI label, or null for
     * `idle` or an unknown state (never shown).
     */
    fun mediaStateLabel(mediaState: String): UiText? = when (mediaState) {
        "connected" -> UiText.Res(R.string.present_status_live)
        "connecting" -> UiText.Res(R.string.common_connecting)
        "reconnecting" -> UiText.Res(R.string.common_reconnecting)
        "failed" -> UiText.Res(R.string.present_status_connection_lost)
        else -> null
    }

    /**
     * The media-state label, combined with the trimmed detail when there is one;
     * just the detail when the state has no label.
     */
    fun statusLine(state: CueAvState): UiText {
        val detail = state.detail.trim()
        // A state with no label, such as idle or an unknown value, shows the trimmed detail alone,
        // which may be empty.
        val label = mediaStateLabel(state.mediaState) ?: return UiText.Raw(detail)
        return if (detail.isEmpty()) label else UiText.Res(R.string.present_av_status_with_detail, label, detail)
    }

    /** Which full-bleed cover the tile shows; None when none. */
    enum class TileCover { None, Starting, TapToStart, TapToRetry, AudioOnly }

    /** The wordless mode chip pinned to the tile; Hidden to hide. */
    enum class TileBadge { Hidden, Live, Connecting, Reconnecting, Failed }

    /**
     * Which cover to paint for the current companion state: `starting` ⇒
     * spinner, `failed` ⇒ tap-to-retry, `idle` ⇒ tap-to-start while not
     * broadcasting. No state ⇒ no cover.
     */
    fun tileCover(state: CueAvState?): TileCover = when {
        // Branch order matters: `starting` takes precedence even while broadcasting. The
        // not-broadcasting checks come before the camOn check, so AudioOnly only appears while
        // broadcasting. A null state falls through to None.
        state?.capture == CAPTURE_STARTING -> TileCover.Starting
        state?.broadcasting != true && state?.capture == CAPTURE_FAILED -> TileCover.TapToRetry
        state?.broadcasting != true && state?.capture == CAPTURE_IDLE -> TileCover.TapToStart
        // Not broadcasting with capture absent or not matching: no cover.
        state?.broadcasting != true -> TileCover.None
        // Broadcasting with the camera off: show the audio-only cover.
        state?.camOn == false -> TileCover.AudioOnly
        // Broadcasting with the camera on: show the surface clear.
        else -> TileCover.None
    }

    /**
     * Which wordless mode chip to pin; Live when there is no state, Hidden when
     * not broadcasting or still starting, otherwise by the media state.
     */
    fun tileBadge(state: CueAvState?): TileBadge = when {
        // With no state reported yet, the chip defaults to Live.
        state == null -> TileBadge.Live
        // Checked before the media states, so a `failed` mediaState shows no chip while not
        // broadcasting or while capture is still starting.
        !state.broadcasting || state.capture == CAPTURE_STARTING -> TileBadge.Hidden
        state.mediaState == "failed" -> TileBadge.Failed
        state.mediaState == "reconnecting" -> TileBadge.Reconnecting
        state.mediaState == "connecting" -> TileBadge.Connecting
        else -> TileBadge.Live
    }

    /** True when the tile shows the audio-only cover. */
    fun audioOnly(state: CueAvState?): Boolean = tileCover(state) == TileCover.AudioOnly

    /** True for a URL on the same host and scheme as the app origin. */
    fun sameOrigin(url: HttpUrl?, appOrigin: HttpUrl): Boolean =
        url != null && url.host == appOrigin.host && url.scheme == appOrigin.scheme
}
