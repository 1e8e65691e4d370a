package com.bellavan.cue.ui.present

import com.bellavan.cue.core.CueApi
import java.util.concurrent.CancellationException

/**
 * Grantee Add-screen start for an open session: the grantee opens the
 * talk FIRST and only THEN assigns the freshly-opened presentation to a
 * screen, either claimed by nonce or cast by id.
 *
 * [Outcome.Started] carries whatever room the screen bound;
 * [Outcome.ScreenRefused] means the talk opened but the screen didn't
 * take it; [Outcome.StartRefused] means the talk never opened.
 */
class GranteeScreenStart(
  private val talks: GranteePresentStart,
  private val screens: ScreensApi,
) {
  constructor(api: CueApi) : this(GranteePresentStart(api), ScreensApi(api))

  sealed interface Outcome {
    /** [roomId] is the room the screen echoed when it returned a
     *  non-empty one, else the presentationId. */
    data class Started(val roomId: String) : Outcome

    /** The talk opened but the screen bind was refused. */
    data class ScreenRefused(val error: Throwable) : Outcome

    /** Talk creation was refused — nothing is live. */
    data class StartRefused(val error: Throwable) : Outcome
  }

  /** Claim path: open the talk, then put the claimed screen on it. */
  suspend fun claim(nonce: String, deckId: String): Outcome =
    run(deckId) { talkId -> screens.screensClaim(nonce, deckId, talkId).roomId }

  /** Cast path: same ordering, casting the talk to [screenId]. */
  suspend fun cast(screenId: String, deckId: String): Outcome =
    run(deckId) { talkId -> screens.screensCast(screenId, deckId, talkId).roomId }

  private suspend fun run(deckId: String, put: suspend (talkId: String) -> String?): Outcome {
    // The talk must exist before any screen call, because the screen is bound to its
    // presentationId; if creation fails, no screen is touched.
    val talkId = try {
      talks.createTalk(deckId).presentationId
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      return Outcome.StartRefused(e) // nothing live, nothing assigned
    }
    val roomId = try {
      // A null or empty room from the screen falls back to the talk id, so Started always carries
      // a non-empty id when talkId is non-empty.
      put(talkId)?.ifEmpty { null } ?: talkId // the screen's room, else the talk's id
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      // The talk stays open here and nothing closes it, so the caller decides what happens to it.
      return Outcome.ScreenRefused(e) // talk open, screen unassigned
    }
    return Outcome.Started(roomId)
  }
}
