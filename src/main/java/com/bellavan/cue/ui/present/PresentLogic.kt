package com.bellavan.cue.ui.present

import com.bellavan.cue.R
import com.bellavan.cue.core.ClaimIntent
import com.bellavan.cue.core.RoomClient
import com.bellavan.cue.core.RoomCommandPolicy
import com.bellavan.cue.core.UiText

/**
 * Pure policy decisions for the present console: every ordering and
 * gating rule lives in exactly one place.
 */
object PresentLogic {

  /** Banner texts for the authority overlay. */
  val RECONNECTING_BANNER: UiText = UiText.Res(R.string.present_banner_reconnecting)
  /**
   * This is a raw resource id, unlike the UiText values beside it.
   */
  val CONNECTING_BANNER_RES: Int = R.string.present_banner_connecting
  val AUTHORITY_TAKEN_BANNER: UiText = UiText.Res(R.string.present_banner_authority_taken)

  /** "n / total" slide number — total synced up to the local position. */
  fun slideNumberText(slideIndex: Int, slideCount: Int): String {
    val number = slideIndex + 1
    // If the count has not synced yet, the total is raised to the local position, for example "5 /
    // 5" instead of "5 / 0".
    return "$number / ${maxOf(slideCount, number)}"
  }

  /** An empty preset room id means "no room in play", like a missing one. */
  fun presetRoomIdOrNull(preset: String?): String? = preset?.ifEmpty { null }

  /**
   * The console's room: a non-empty preset wins; otherwise a restored
   * session rebinds the room it recorded; a fresh start stays offline.
   */
  fun consoleRoomId(
    roomArg: String?,
    restoredEntry: Boolean,
    persistedRoomId: String?,
  ): String? = presetRoomIdOrNull(roomArg)
    ?: if (restoredEntry) presetRoomIdOrNull(persistedRoomId) else null

  /** Connection-state line for the header. */
  fun connectionLabel(status: RoomClient.Status): UiText = when (status) {
    RoomClient.Status.Idle -> UiText.Res(R.string.common_offline)
    RoomClient.Status.Connecting -> UiText.Res(R.string.common_connecting)
    RoomClient.Status.Connected -> UiText.Res(R.string.present_status_live)
    RoomClient.Status.Reconnecting -> UiText.Res(R.string.common_reconnecting)
    RoomClient.Status.Failed -> UiText.Res(R.string.present_status_connection_lost)
  }

  /** Whether the connection offers a retry: only when it has failed. */
  fun connectionRetryable(status: RoomClient.Status): Boolean = status == RoomClient.Status.Failed

  /**
   * The authority banner:
   *   - holding, or the session ended → no banner;
   *   - first join not yet settled → Connecting;
   *   - not reclaiming and connected → Taken;
   *   - anything else → Reconnecting.
   */
  fun authorityBanner(
    holdsAuthority: Boolean,
    ended: Boolean,
    reclaiming: Boolean,
    connected: Boolean,
    firstJoinSettled: Boolean = true,
  ): AuthorityBanner = when {
    // Holding or having ended outranks everything, so no banner shows even before the first join
    // settles.
    holdsAuthority || ended -> AuthorityBanner.None
    !firstJoinSettled -> AuthorityBanner.Connecting
    // Connected without holding and without reclaiming means another device has the seat.
    !reclaiming && connected -> AuthorityBanner.Taken
    else -> AuthorityBanner.Reconnecting
  }

  /** The authority banner states. */
  enum class AuthorityBanner { None, Reconnecting, Taken, Connecting }

  /** True when a known holder is not one of our own participants. */
  fun anotherDeviceHolds(
    authorityId: String?,
    ownParticipants: Set<String>,
    ended: Boolean,
  ): Boolean = !ended && authorityId != null && authorityId !in ownParticipants

  /**
   * First claim = explicit take-over, as is a reclaim after this device
   * last held the seat; any other reclaim just joins.
   */
  fun autoClaimIntent(firstClaim: Boolean, heldLastThisSession: Boolean): ClaimIntent =
    if (firstClaim || heldLastThisSession) ClaimIntent.Explicit else ClaimIntent.Join

  /**
   * Remembers whether this device last held the authority: set while
   * holding, cleared when another device holds, unchanged otherwise.
   */
  class HeldLastTracker {
    /**
     * It starts false, so the first intent depends only on firstClaim.
     */
    var heldLast = false
      private set

    fun note(holdsAuthority: Boolean, anotherDeviceHolds: Boolean) {
      // There is no else branch, so an unknown or absent holder keeps the previous value.
      when {
        holdsAuthority -> heldLast = true
        anotherDeviceHolds -> heldLast = false
      }
    }

    /**
     * This delegates to autoClaimIntent so the take-over rule lives in one place.
     */
    fun intent(firstClaim: Boolean): ClaimIntent = autoClaimIntent(firstClaim, heldLast)
  }

  /**
   * Confirmation kind on END:
   *   - rehearsal → Rehearsal;
   *   - another device holds the seat → ForEveryone;
   *   - otherwise → Presentation.
   */
  fun endConfirm(isRehearsal: Boolean, anotherDeviceHolds: Boolean): EndConfirm = when {
    // Rehearsal is checked first, so it wins even when another device holds the seat.
    isRehearsal -> EndConfirm.Rehearsal
    anotherDeviceHolds -> EndConfirm.ForEveryone
    else -> EndConfirm.Presentation
  }

  enum class EndConfirm { Rehearsal, Presentation, ForEveryone }

  /**
   * Whether a send refusal recovers by rebuilding the whole bridge: an
   * authority loss, while no rebuild is already running and no other
   * device holds the seat.
   */
  fun reconnectsOnRefusal(
    status: Int,
    message: String?,
    anotherDeviceHolds: Boolean,
    rebuilding: Boolean,
  ): Boolean = !rebuilding &&
    RoomCommandPolicy.isAuthorityLoss(status, message) && !anotherDeviceHolds

  /**
   * Whether to re-send our own slide/step after a role echo: only while
   * holding or reclaiming, after a local command, when the remote
   * position differs, and unless the frame is our own echo at or past
   * [lastSentSeq].
   */
  fun shouldRepushLocalTuple(
    holdsAuthority: Boolean,
    reclaiming: Boolean,
    hasLocalCommand: Boolean,
    localSlide: Int,
    localStep: Int,
    remoteSlide: Int,
    remoteStep: Int,
    frameSeq: Long?,
    frameSeqParticipant: String?,
    participantId: String,
    lastSentSeq: Long,
  ): Boolean {
    if (!holdsAuthority && !reclaiming) return false
    if (!hasLocalCommand) return false // nothing sent locally, nothing to restore
    if (remoteSlide == localSlide && remoteStep == localStep) return false
    // Only our own echo is suppressed. For example, with lastSentSeq 7, our frame with seq 7 means
    // no re-send, seq 6 is stale and re-sends, and an empty participantId never matches.
    return !(frameSeqParticipant != null && participantId.isNotEmpty() &&
      frameSeqParticipant == participantId && frameSeq != null && frameSeq >= lastSentSeq)
  }

  /**
   * Whether a bridge (re)build claims the authority seat: never once
   * ended; always on the first join; afterwards only when no other
   * device holds it.
   */
  fun claimsOnOpen(firstJoinSettled: Boolean, ended: Boolean, anotherDeviceHolds: Boolean): Boolean =
    !ended && (!firstJoinSettled || !anotherDeviceHolds)

  /**
   * Whether the report may be written: the room is joined and its state
   * has been seen. [resumed] does not affect the result.
   */
  fun reportMaySend(roomJoined: Boolean, resumed: Boolean, sawRoomState: Boolean): Boolean =
    roomJoined && sawRoomState
}
