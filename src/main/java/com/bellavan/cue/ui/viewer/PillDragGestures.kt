package com.bellavan.cue.ui.viewer

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * The pill's drag handler, expressed as a [PointerInputEventHandler] class rather than a
 * trailing `pointerInput(Unit) { … }` lambda.
 *
 * A drag scrubs through [scrubSlots]: the scrub position and the cancel flag are written on every
 * move, and letting go jumps to the slide under the scrub unless the drag was cancelled.
 *
 * Turning the drag's pixels into slides is [SlideScrub]'s job.
 */
internal class PillDragGestures(
    /** The slides the drag can land on, in order. */
    private val scrubSlots: List<Int>,
    private val currentIndexState: State<Int>,
    private val scrubPosition: MutableState<Float?>,
    private val scrubCancelled: MutableState<Boolean>,
    private val chromeActivity: MutableIntState,
    private val controller: DeckBridgeController,
    /** The pill's measured width, for the coarse (horizontal) track. */
    private val trackWidthPx: Float,
    private val fineLiftPx: Float,
    private val finePxPerSlide: Float,
    /** The downward drop past which letting go cancels the scrub. */
    private val cancelDropPx: Float,
) : PointerInputEventHandler {

    /**
     * The locals live inside this call, so they start fresh each time the handler restarts.
     */
    override suspend fun PointerInputScope.invoke() {
        // Vertical position where the drag began, and the current scrub position.
        var fineStart = 0f
        // Each move advances fineBackground from its previous value, starting from the current
        // slide's position set in onDragStart.
        var fineBackground = 0f
      // Screen y grows downward, so dragged is the total drop since the press and -dragged is the
      // lift. onDragEnd must read scrubCancelled before resetting it. onDragCancel clears both
      // without jumping.
      detectDragGestures(
        onDragStart = { downAt ->
          fineStart = downAt.y
          fineBackground = SlideScrub.startPosition(currentIndexState.value, scrubSlots)
          scrubPosition.value = fineBackground
          scrubCancelled.value = false
          chromeActivity.intValue += 1
        },
        onDragEnd = {
          // A cancelled scrub lets go without moving.
          val target =
            if (scrubCancelled.value) null
            else SlideScrub.target(fineBackground, scrubSlots)
          scrubPosition.value = null
          scrubCancelled.value = false
          // Only jump when the target differs from the slide already shown.
          target?.takeIf { it != currentIndexState.value }?.let {
            jumpTo(controller, chromeActivity, it)
          }
        },
        onDragCancel = {
          scrubPosition.value = null
          scrubCancelled.value = false
        },
        onDrag = { change, dragAmount ->
          change.consume()
          val dragged = change.position.y - fineStart
          fineBackground =
            SlideScrub.advance(
              fineBackground,
              dragAmount.x,
              -dragged,
              scrubSlots.size,
              trackWidthPx,
              fineLiftPx,
              finePxPerSlide,
            )
          scrubPosition.value = fineBackground
          scrubCancelled.value = SlideScrub.isCancelled(dragged, cancelDropPx)
        },
      )
    }
}
