package com.bellavan.cue.ui.live

import android.provider.Settings
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.tween
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.bellavan.cue.R
import com.bellavan.cue.ui.theme.CueColors
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

// Row glide: 320 ms, decelerating cubic.
private val GLIDE: TweenSpec<Float> =
    tween(durationMillis = 320, easing = CubicBezierEasing(0.22f, 1f, 0.36f, 1f))

/**
 * The rolling caption band. Renders [CaptionLayoutState] in a fixed height of [rows] rows; each
 * line sits on its own row, positioned by [Animatable]s kept per line key. When the set of lines
 * changes, entering lines start lower and transparent and glide up into place; otherwise (and
 * whenever system animations are off) rows snap to their positions.
 */
@Composable
fun CaptionBand(
    window: CaptionWindowState,
    view: String?,
    rows: Int,
    width: Float,
    metrics: CaptionMetrics,
    modifier: Modifier = Modifier,
    onFlag: (() -> Unit)? = null,
) {
    var menuOpen by remember { mutableStateOf(false) }
    if (rows <= 0) return
    val shownLang = LiveCaptionLanguage.shownLang(window, view)
    val rtl = LiveCaptionLanguage.isRtl(shownLang)
    val typesettingTag = LiveCaptionLanguage.typesettingTag(shownLang)
    val fontSizeSp = fixedSp(metrics.size)

    // Lines are broken by measuring them with this style against the band's width.
    val style = TextStyle(
        fontSize = fontSizeSp,
        fontWeight = FontWeight.Medium,
        localeList = captionLocaleList(typesettingTag),
        textDirection = if (rtl) TextDirection.Rtl else TextDirection.Ltr,
    )
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // Widest a line may measure, in pixels: the band width less a 2 dp margin.
    val limit = (density.density * width).toInt() - (density.density * 2f).toInt()

    val context = LocalContext.current
    // The setting is read once for each context. A later change is only picked up when the context
    // changes.
    val animationsOff = remember(context) {
        Settings.Global.getFloat(
            context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f,
        ) == 0f
    }

    var layoutState by remember { mutableStateOf(CaptionLayoutState.EMPTY) }
    var builtFor by remember { mutableStateOf<Triple<CaptionWindowState, String?, Int>?>(null) }
    var builtStyle by remember { mutableStateOf<TextStyle?>(null) }
    var glide by remember { mutableStateOf(false) }
    LaunchedEffect(window, view, limit, style) {
        // A style change throws away the previous layout, so every line is broken again from
        // scratch with the new measurements. Otherwise the layout advances from the current state.
        val prev = if (builtStyle != null && builtStyle != style) CaptionLayoutState.EMPTY else layoutState
        val next = CaptionLayout.advance(prev, window, view, limit.toDouble()) { text ->
            measurer.measure(AnnotatedString(text), style, softWrap = false, maxLines = 1).size.width <= limit
        }
        val previousBuild = builtFor
        val unchanged = previousBuild != null &&
            previousBuild.second == view &&
            previousBuild.third == limit &&
            builtStyle == style
        // Gliding needs four things: the view, the limit and the style match the previous build,
        // the line keys differ from the state still showing, and system animations are on. A
        // change to the window alone can therefore glide.
        glide = unchanged && next.lines.map { it.key } != layoutState.lines.map { it.key } && !animationsOff
        builtFor = Triple(window, view, limit)
        builtStyle = style
        // Assigning only when the layout differs avoids a needless recomposition.
        if (next != layoutState) layoutState = next
    }

    // The last rows + 1 lines are drawn; the extra one is the line leaving upward.
    val lineHeight = metrics.lineHeight
    val rowCount = rows
    // With fewer lines than rows + 1, all of them are drawn, and the newest still lands on the
    // bottom row.
    val animated = layoutState.lines.takeLast(rowCount + 1)

    // The description covers only the visible rows and leaves out the line that is leaving.
    val description = animated.takeLast(rowCount).joinToString(" ") { it.text }
    val bandLabel = stringResource(R.string.live_captions)
    val flagLabel = stringResource(R.string.live_flag_caption)

    // A clipped, fixed-height box. Its semantics are replaced by one description of the visible
    // text; long-press opens the caption flag menu when [onFlag] is set.
    Box(
        modifier = modifier
            .size(width = width.dp, height = (rowCount * lineHeight).dp)
            .clipToBounds()
            .clearAndSetSemantics {
                contentDescription = bandLabel
                stateDescription = description
                // The accessibility long-press action exists only when [onFlag] is set.
                if (onFlag != null) onLongClick(label = flagLabel) {
                    menuOpen = true
                    true
                }
            }
            // Long-press opens the flag menu; taps do nothing.
            .combinedClickable(
                onLongClickLabel = flagLabel,
                onLongClick = { menuOpen = onFlag != null },
                onClick = {},
            ),
    ) {
        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            DropdownMenuItem(text = { Text(flagLabel) }, onClick = { menuOpen = false; onFlag?.invoke() })
        }
        CompositionLocalProvider(
            LocalLayoutDirection provides if (rtl) LayoutDirection.Rtl else LayoutDirection.Ltr,
        ) {
            animated.forEachIndexed { index, line ->
                key(line.key) {
                    val rank = animated.size - 1 - index // 0 = newest
                    // With 3 rows and a lineHeight of 30, the newest line sits at 60 and the
                    // oldest visible line at 0. The leaving line sits at -30, above the band,
                    // where clipping hides it.
                    val target = (rowCount - 1 - rank) * lineHeight
                    val targetAlpha = when {
                        rank == 0 -> 1f
                        rank < rowCount -> 0.5f // older visible rows
                        else -> 0f             // the extra row, leaving upward
                    }
                    // Created once per line: lower and transparent when it enters with a glide,
                    // otherwise directly at its target.
                    val y = remember { Animatable(if (glide) target + lineHeight * 0.7f else target) }
                    val fade = remember { Animatable(if (glide) 0f else targetAlpha) }
                    // Glide to the new target, or snap when not gliding.
                    LaunchedEffect(target, targetAlpha) {
                        if (glide) {
                            // This returns only after both animations finish. A new target
                            // restarts the effect, which cancels them, and the next animation
                            // starts from the current value.
                            coroutineScope {
                                launch { y.animateTo(target, GLIDE) }
                                launch { fade.animateTo(targetAlpha, GLIDE) }
                            }
                        } else {
                            y.snapTo(target)
                            fade.snapTo(targetAlpha)
                        }
                    }
                    val annotated: AnnotatedString = captionLine(line)
                    Text(
                        text = annotated,
                        modifier = Modifier
                            .width(width.dp)
                            .height(lineHeight.dp)
                            .graphicsLayer {
                                // The offset is kept in dp and converted at draw time, so moving a
                                // line never triggers a new layout.
                                translationY = y.value.dp.toPx()
                                alpha = fade.value
                            },
                        style = style,
                        textAlign = TextAlign.Start,
                        softWrap = false,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

// Ivory committed text, dim live continuation.
private fun captionLine(line: CaptionLayoutLine): AnnotatedString {
    // A liveFrom of 0 or below makes the whole line dim. A value past the end makes the whole line
    // ivory.
    val liveFrom = line.liveFrom.coerceIn(0, line.text.length)
    return buildAnnotatedString {
        withStyle(SpanStyle(color = CueColors.ivory)) { append(line.text.substring(0, liveFrom)) }
        withStyle(SpanStyle(color = CueColors.dim)) { append(line.text.substring(liveFrom)) }
    }
}
