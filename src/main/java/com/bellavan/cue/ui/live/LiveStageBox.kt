package com.bellavan.cue.ui.live

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em

import com.bellavan.cue.R
import com.bellavan.cue.ui.theme.CueColors

// ── geometry ───────────────────────────────────────────────────────────────

/**
 * Root container for the live stage. Reads the window orientation
 * from `LocalConfiguration` and hands the slot-placing [content] a resolved
 * [LiveStageLayout] built from the available size.
 */
@Composable
fun LiveStageBox(
    /** Number of active participant slots; passed to the layout. */
    rows: Int,
    content: @Composable LiveStageLayout.() -> Unit,
) {
    // Orientation comes from the configuration, not from comparing maxWidth against maxHeight.
    val landscape = LocalConfiguration.current.orientation ==
        android.content.res.Configuration.ORIENTATION_LANDSCAPE
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Rebuilt whenever the constraints change. Default StageInsets are used and rows becomes
        // slotCount.
        val layout = LiveStageLayout(
            width = maxWidth.value,
            height = maxHeight.value,
            safe = StageInsets(),
            landscape = landscape,
            requestedRows = rows,
        )
        // TopStart keeps every stagePlaced offset measured from the root's top-left. Any other
        // alignment would shift every placed child.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            content(layout)
        }
    }
}

/** Place a child at a rect measured from the stage root's top-left. */
fun Modifier.stagePlaced(rect: StageRect): Modifier =
    stagePlaced(rect.x, rect.y, rect.width, rect.height)

/** Place+size a child at a rect measured from the stage root's top-left. */
fun Modifier.stagePlaced(x: Float, y: Float, width: Float, height: Float): Modifier =
    this.offset(x.dp, y.dp).size(width.coerceAtLeast(0f).dp, height.coerceAtLeast(0f).dp)

// ── typography ─────────────────────────────────────────────────────────────

/**
 * An **sp value that does not bend with the user's font-scale**: the result
 * matches [dp] as converted through LocalDensity.
 */
@Composable
fun fixedSp(dp: Float): TextUnit = with(LocalDensity.current) { dp.dp.toSp() }

/** A 44dp circular stage-colored face with a faint hairline border; centers [content]. */
@Composable
fun LiveRoundIcon(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Box(
        modifier
            .size(44.dp)
            .clip(CircleShape)
            .background(CueColors.stage)
            .border(0.5.dp, CueColors.faint.copy(alpha = 0.35f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}

// ── CueWordmark ────────────────────────────────────────────────────────────

/** The serif "cue·" wordmark: lowercase "cue" in [color] followed by a dot in the tally color. */
@Composable
fun CueWordmark(
    size: Float = 16f,
    color: Color = CueColors.dim,
    modifier: Modifier = Modifier,
) {
    val wordmark = buildAnnotatedString {
        withStyle(SpanStyle(color = color)) { append("cue") }
        withStyle(SpanStyle(color = CueColors.tally)) { append("\u00B7") }
    }
    // The semantics are replaced so a screen reader announces "cue" rather than the text with its
    // trailing middle dot.
    Text(
        text = wordmark,
        modifier = modifier.clearAndSetSemantics { contentDescription = "cue" },
        fontSize = fixedSp(size),           // text sizes don't bend with font scale
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Serif,
        letterSpacing = (-0.02).em,
    )
}

/** "made with cue" mark plus wordmark, exposed as one accessibility element. */
@Composable
fun MadeWithMark(stacked: Boolean, modifier: Modifier = Modifier) {
    val glyph: @Composable () -> Unit = {
        // Self-drawn mark: a rounded rectangle with a play triangle.
        Canvas(Modifier.size(18.dp)) {
            // Stroke is 11% of the canvas width, about 2 dp on the 18 dp canvas.
            val stroke = Stroke(width = size.width * 0.11f, cap = StrokeCap.Round, join = StrokeJoin.Round)
            // Spans 6%–94% of the width and 12%–88% of the height, so the outline is centered.
            drawRoundRect(
                color = CueColors.dim,
                topLeft = Offset(size.width * 0.06f, size.height * 0.12f),
                size = Size(size.width * 0.88f, size.height * 0.76f),
                cornerRadius = CornerRadius(size.width * 0.22f),
                style = stroke,
            )
            // Triangle spans x 0.42–0.64 with its tip at mid-height (0.50). No style is passed
            // when it is drawn, so it is filled rather than stroked.
            val play = Path().apply {
                moveTo(size.width * 0.42f, size.height * 0.38f)
                lineTo(size.width * 0.42f, size.height * 0.62f)
                lineTo(size.width * 0.64f, size.height * 0.50f)
                close()
            }
            drawPath(play, CueColors.tally)
        }
    }
    val a11y = stringResource(R.string.live_made_with_a11y)
    // clearAndSetSemantics drops the children's semantics, including the wordmark's own "cue"
    // description. The whole mark is then read as one string.
    val a11yModifier = modifier.then(Modifier.clearAndSetSemantics { contentDescription = a11y })
    if (stacked) {
        // Mark above wordmark.
        Column(
            a11yModifier,
            verticalArrangement = Arrangement.spacedBy(1.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            glyph()
            // The stacked layout uses a slightly larger wordmark (13 against 12 in the row).
            CueWordmark(size = 13f)
        }
    } else {
        Row(
            a11yModifier,
            horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            glyph()
            CueWordmark(size = 12f)
        }
    }
}

// ── custom thin-stroke glyphs ──────────────────────────────────────────────

/**
 * The "ask" bubble: a chat bubble with a question mark.
 * [answered] swaps the question mark for a check.
 */
@Composable
fun AskBubbleIcon(
    size: Dp = 20.dp,
    tint: Color = CueColors.ivory,
    answered: Boolean = false,
) {
    Canvas(Modifier.size(size)) {
        // Scales a 24-unit design grid to the canvas width. At 48 px wide, s = 2, so the 1.8
        // stroke becomes 3.6 px. Only the width is read, so this assumes the square canvas that
        // Modifier.size gives.
        val s = this.size.width / 24f
        val stroke = Stroke(width = 1.8f * s, cap = StrokeCap.Round, join = StrokeJoin.Round)
        val bubble = Path().apply {
            moveTo(6f * s, 4f * s)
            lineTo(18f * s, 4f * s)
            cubicTo(19.7f * s, 4f * s, 21f * s, 5.3f * s, 21f * s, 7f * s)
            lineTo(21f * s, 14f * s)
            cubicTo(21f * s, 15.7f * s, 19.7f * s, 17f * s, 18f * s, 17f * s)
            lineTo(9f * s, 17f * s)
            // The tail drops to y = 20.5 at the lower left and then returns to the body at y = 17.
            lineTo(5f * s, 20.5f * s)
            lineTo(5f * s, 17f * s)
            cubicTo(3.9f * s, 16.7f * s, 3f * s, 15.5f * s, 3f * s, 14f * s)
            lineTo(3f * s, 7f * s)
            cubicTo(3f * s, 5.3f * s, 4.3f * s, 4f * s, 6f * s, 4f * s)
            close()
        }
        drawPath(bubble, color = tint, style = stroke)
        if (answered) {
            // This path is left open, so only the two check segments are stroked.
            val check = Path().apply {
                moveTo(8.5f * s, 10.6f * s)
                lineTo(11f * s, 13f * s)
                lineTo(15.5f * s, 8.2f * s)
            }
            drawPath(check, color = tint, style = stroke)
        } else {
            val question = Path().apply {
                moveTo(9.8f * s, 8.6f * s)
                cubicTo(9.8f * s, 7.3f * s, 10.8f * s, 6.5f * s, 12f * s, 6.5f * s)
                cubicTo(13.2f * s, 6.5f * s, 14.2f * s, 7.3f * s, 14.2f * s, 8.5f * s)
                // The hook ends at y = 11.8. The dot is centered at 14.3 with radius 1.05, leaving
                // a visible gap between them.
                cubicTo(14.2f * s, 9.9f * s, 12f * s, 10.2f * s, 12f * s, 11.8f * s)
            }
            drawPath(question, color = tint, style = stroke)
            // No style is given, so the dot is filled.
            drawCircle(color = tint, radius = 1.05f * s, center = Offset(12f * s, 14.3f * s))
        }
    }
}

/**
 * Raised-hand glyph: four finger strokes, a thumb and a filled palm, drawn in
 * [tint] at [size].
 */
@Composable
fun RaisedHandIcon(
    size: Dp = 20.dp,
    tint: Color = CueColors.house,
) {
    Canvas(Modifier.size(size)) {
        // Same 24-unit grid as AskBubbleIcon. Each finger runs from its own top down to y = 13,
        // below the palm's top edge at 12.2, so the rounded strokes merge into the filled palm.
        val s = this.size.width / 24f
        // Fingers: four rounded strokes above the palm.
        listOf(
            7.2f to 7.5f, 10.4f to 4.6f, 13.6f to 4.4f, 16.8f to 6.8f,
        ).forEach { (x, top) ->
            drawLine(
                color = tint,
                start = Offset(x * s, top * s),
                end = Offset(x * s, 13f * s),
                strokeWidth = 2.6f * s,
                cap = StrokeCap.Round,
            )
        }
        // Thumb.
        drawLine(
            color = tint,
            start = Offset(4.6f * s, 12.4f * s),
            end = Offset(7.6f * s, 16f * s),
            strokeWidth = 2.6f * s,
            cap = StrokeCap.Round,
        )
        // Palm: a rounded block filling the lower body.
        val palm = Path().apply {
            // The palm's top edge at 12.2 starts slightly left of the first finger (7.2) and right
            // of the last (16.8), so it covers both outer strokes' bases.
            moveTo(5.9f * s, 12.2f * s)
            lineTo(18.1f * s, 12.2f * s)
            lineTo(18.1f * s, 15.5f * s)
            cubicTo(18.1f * s, 18.8f * s, 15.6f * s, 21f * s, 12.4f * s, 21f * s)
            cubicTo(9.6f * s, 21f * s, 7.8f * s, 19.6f * s, 6.6f * s, 17.6f * s)
            close()
        }
        // Filled, unlike the stroked fingers and thumb.
        drawPath(palm, color = tint)
    }
}
