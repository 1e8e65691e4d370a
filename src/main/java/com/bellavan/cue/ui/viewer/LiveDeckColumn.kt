/*
 * Builds the audience-facing frame for a live deck and places each piece on the stage with
 * stagePlaced, using coordinates from the LiveStageLayout that LiveStageBox supplies. The deck, an
 * optional black cover and a gesture overlay share the slide rectangle. In landscape, round
 * controls sit in the side columns and the title shows as a toggled pill. In portrait, a top bar
 * holds the title, the viewer count and the same controls. A language and captions dropdown,
 * shared menu row helpers and a browse pill for moving through slides while detached complete the
 * frame.
 */
package com.bellavan.cue.ui.viewer

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import com.bellavan.cue.R
import com.bellavan.cue.core.LanguageNames
import com.bellavan.cue.core.uiLocale
import com.bellavan.cue.ui.ArtifactDirection
import com.bellavan.cue.ui.ChevronLeftIcon
import com.bellavan.cue.ui.ChevronRightIcon
import com.bellavan.cue.ui.clickableNoRipple
import com.bellavan.cue.ui.live.CaptionRowsSetting
import com.bellavan.cue.ui.live.LiveStage
import com.bellavan.cue.ui.live.LiveStageBox
import com.bellavan.cue.ui.live.LiveStageLayout
import com.bellavan.cue.ui.live.LiveRoundIcon
import com.bellavan.cue.ui.live.stagePlaced
import com.bellavan.cue.ui.theme.CueColors
import com.bellavan.cue.ui.theme.Spacing

// The LIVE audience frame: the deck with its gesture overlay, a top bar in
// portrait or corner controls in landscape, and a "back to live" pill while the
// stage is detached from the live slide.
@Composable
fun LiveDeckColumn(
    live: LiveStage,
    title: String,
    deckWeb: @Composable () -> Unit,
    blackout: Boolean,
    titleShown: Boolean,
    onToggleTitle: () -> Unit,
    onNav: (Int) -> Unit,
    onClose: () -> Unit,
    current: Int,
    total: Int,
    languages: List<String>,
    activeLang: String,
    languageMenuOpen: Boolean,
    onLanguageMenuOpen: (Boolean) -> Unit,
    onPickLang: (String) -> Unit,
    overflow: @Composable () -> Unit,
) {
    // The trailing lambda runs with the LiveStageLayout as its receiver. Every child below is
    // positioned from that layout's slide rectangle, column positions or safe insets.
    LiveStageBox(live.captionRows) {
        // The receiver gets a name because the nested Box, Row and Column lambdas bring their own
        // receivers, and they still need to read the layout.
        val layout = this
        // Children of this Box stack in call order. The blackout covers the web deck, and the
        // gesture overlay sits above both, so taps and swipes still navigate or toggle the title
        // while the screen is black.
        Box(modifier = Modifier.stagePlaced(layout.slide), contentAlignment = Alignment.TopStart) {
            ArtifactDirection {
                deckWeb()
                // Keyframe blackout covers exactly the deck.
                if (blackout) Box(Modifier.fillMaxSize().background(Color.Black))
                // The overlay is told the orientation so it can treat gestures differently in
                // landscape and portrait.
                LiveGestureOverlay(layout.landscape, onNav, onToggleTitle)
            }
        }

        // The menu is built once as a lambda so both branches below can host the same language
        // menu in different slots without repeating its arguments.
        val languageMenu: @Composable () -> Unit = {
            LiveLanguageMenu(
                live = live,
                languages = languages,
                activeLang = activeLang,
                open = languageMenuOpen,
                onOpen = onLanguageMenuOpen,
                onPickLang = onPickLang,
            )
        }

        // In landscape, the title appears only while titleShown is true. In portrait, the bar
        // shows the title all the time and also shows the presence count.
        if (layout.landscape) {
            // Landscape: close on the left column, overflow and language on the right.
            val closeLabel = stringResource(R.string.common_close)
            // A 44 by 44 slot in the left column, 12 units from the top, holds the close button.
            Box(
                modifier = Modifier.stagePlaced(layout.leftColumnX, 12f, 44f, 44f),
                contentAlignment = Alignment.TopStart,
            ) {
                // LiveRoundIcon takes the clickable and semantics modifier first, then the glyph
                // content.
                LiveRoundIcon(
                    Modifier.clickableNoRipple(onClose).semantics(mergeDescendants = false) {
                        contentDescription = closeLabel
                        role = Role.Button
                    },
                    {
                        // Close cross.
                        Canvas(Modifier.size(22.dp)) {
                            // Each stroke runs from 25% to 75% of the canvas on both axes. At
                            // 22dp, each diagonal goes from 5.5dp to 16.5dp, centred in the box.
                            val w = size.width
                            val h = size.height
                            val stroke = 1.6.dp.toPx()
                            drawLine(CueColors.ivory, Offset(w * 0.25f, h * 0.25f), Offset(w * 0.75f, h * 0.75f), stroke, cap = StrokeCap.Round)
                            drawLine(CueColors.ivory, Offset(w * 0.75f, h * 0.25f), Offset(w * 0.25f, h * 0.75f), stroke, cap = StrokeCap.Round)
                        }
                    },
                )
            }
            // The overflow slot starts at the same height as the close button, mirrored into the
            // right column.
            Box(
                modifier = Modifier.stagePlaced(layout.rightColumnX, 12f, 44f, 44f),
                contentAlignment = Alignment.TopStart,
            ) { overflow() }
            // Starting at 60 leaves a 4-unit gap below the overflow slot (12 + 44 = 56).
            Box(
                modifier = Modifier.stagePlaced(layout.rightColumnX, 60f, 44f, 44f),
                contentAlignment = Alignment.TopStart,
            ) { languageMenu() }

            // The title pill, shown while the title is toggled on.
            Box(
                modifier = Modifier.stagePlaced(layout.slide),
                contentAlignment = Alignment.TopCenter,
            ) {
                // Both the fade in and the fade out last 200 ms, so toggling the title never makes
                // it appear or vanish instantly.
                AnimatedVisibility(
                    visible = titleShown,
                    enter = fadeIn(tween(200)),
                    exit = fadeOut(tween(200)),
                ) {
                    // The first padding is the margin from the slide's top edge. Clip and
                    // background then paint the rounded pill, and the last padding is the space
                    // inside it. A long title stays on one line and ends with an ellipsis.
                    Text(
                        title,
                        color = CueColors.ivory,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier
                            .padding(start = 16.dp, top = 12.dp, end = 16.dp)
                            .clip(RoundedCornerShape(50))
                            .background(CueColors.house.copy(alpha = 0.88f))
                            .padding(horizontal = Spacing.lg, vertical = 9.dp),
                    )
                }
            }
        } else {
            // Only the portrait path shows live.presence.
            LivePortraitBar(
                layout = layout,
                title = title,
                presence = live.presence,
                onClose = onClose,
                languageMenu = languageMenu,
                overflow = overflow,
            )
        }

        // "Back to live" pill, shown while the stage is detached from the live slide.
        Box(modifier = Modifier.stagePlaced(layout.slide), contentAlignment = Alignment.BottomCenter) {
            // The pill fades in while live.detached is true and fades back out when the stage
            // follows the live slide again.
            AnimatedVisibility(
                visible = live.detached,
                enter = fadeIn(tween(200)),
                exit = fadeOut(tween(200)),
            ) {
                // The pill is wrapped in ArtifactDirection, the same wrapper the deck uses.
                ArtifactDirection {
                    // The pill's arrows call onNav with -1 and +1, the same callback the gesture
                    // overlay receives, and its last button calls live.onBackToLive.
                    BrowsePill(current, total, onNav, live.onBackToLive, modifier = Modifier.padding(bottom = 12.dp))
                }
            }
        }
    }
}

/**
 * A thin wrapper that passes the orientation and both callbacks straight to GestureOverlay.
 */
@Composable
private fun LiveGestureOverlay(landscape: Boolean, onNav: (Int) -> Unit, onToggleTitle: () -> Unit) {
    GestureOverlay(landscape, onNav, onToggleTitle)
}

@Composable
private fun LivePortraitBar(
    layout: com.bellavan.cue.ui.live.LiveStageLayout,
    title: String,
    presence: Int,
    onClose: () -> Unit,
    languageMenu: @Composable () -> Unit,
    overflow: @Composable () -> Unit,
) {
    // The bar spans the full layout width at 52 units tall, starting at layout.safe.top so it
    // stays below the top inset.
    Row(
        modifier = Modifier.stagePlaced(0f, layout.safe.top, layout.width, 52f).padding(horizontal = Spacing.lg),
        horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label is resolved outside the semantics block for the same reason as in the
        // landscape close button.
        val closeLabel = stringResource(R.string.common_close)
        LiveRoundIcon(
            Modifier.clickableNoRipple(onClose).semantics(mergeDescendants = false) {
                contentDescription = closeLabel
                role = Role.Button
            },
            {
                // Close cross.
                Canvas(Modifier.size(18.dp)) {
                    // Same proportions as the landscape cross, drawn on an 18dp canvas. The
                    // diagonals run from 4.5dp to 13.5dp.
                    val w = size.width
                    val h = size.height
                    val stroke = 1.6.dp.toPx()
                    drawLine(CueColors.ivory, Offset(w * 0.25f, h * 0.25f), Offset(w * 0.75f, h * 0.75f), stroke, cap = StrokeCap.Round)
                    drawLine(CueColors.ivory, Offset(w * 0.75f, h * 0.25f), Offset(w * 0.25f, h * 0.75f), stroke, cap = StrokeCap.Round)
                }
            },
        )
        // weight(1f) gives the title column all leftover width, which pushes the language and
        // overflow controls to the row's end. An ellipsis truncates a long title instead of
        // letting it shrink them.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                title,
                color = CueColors.ivory,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Merging descendants lets accessibility read the tally dot and the watching count as
            // a single node.
            Row(
                modifier = Modifier.semantics(mergeDescendants = true) {},
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(6.dp)
                        .clip(CircleShape)
                        .background(CueColors.tally),
                )
                // The plural form is chosen from presence, and the same number is passed as text
                // for the format argument. A presence of 1 selects the singular entry, and 5
                // selects the plural entry with "5" inserted.
                Text(
                    pluralStringResource(
                        R.plurals.viewer_live_watching,
                        presence,
                        presence.toString(),
                    ),
                    color = CueColors.dim,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = FontFamily.Monospace,
                    letterSpacing = 0.06.em,
                    maxLines = 1,
                )
            }
        }
        // The language control comes before overflow, so overflow ends up at the far end of the
        // row.
        languageMenu()
        overflow()
    }
}

@Composable
private fun LiveLanguageMenu(
    live: LiveStage,
    languages: List<String>,
    activeLang: String,
    open: Boolean,
    onOpen: (Boolean) -> Unit,
    onPickLang: (String) -> Unit,
) {
    // The Box wraps the icon and the DropdownMenu together, so the menu opens anchored at the
    // icon.
    Box(contentAlignment = Alignment.TopStart) {
        val languageLabel = stringResource(R.string.viewer_language)
        LiveRoundIcon(
            Modifier.clickableNoRipple({ onOpen(true) }).semantics(mergeDescendants = false) {
                contentDescription = languageLabel
                role = Role.Button
            },
            {
                // Globe glyph.
                Canvas(Modifier.size(20.dp)) {
                    val w = size.width
                    val h = size.height
                    val stroke = Stroke(1.4.dp.toPx(), cap = StrokeCap.Round)
                    // The circle's radius is 42% of the width. At 20dp that is 8.4dp, so its edges
                    // sit at 8% and 92%, the same points where the equator line starts and ends.
                    drawCircle(CueColors.ivory, radius = w * 0.42f, style = stroke)
                    drawLine(CueColors.ivory, Offset(w * 0.08f, h * 0.5f), Offset(w * 0.92f, h * 0.5f), stroke.width)
                    // The oval spans 32% to 68% across and 8% to 92% down, which draws a single
                    // meridian inside the circle.
                    drawOval(
                        CueColors.ivory,
                        topLeft = Offset(w * 0.32f, h * 0.08f),
                        size = androidx.compose.ui.geometry.Size(w * 0.36f, h * 0.84f),
                        style = stroke,
                    )
                }
            },
        )
        // The menu stays open while open is true. Tapping outside calls onOpen(false), and the
        // owner of that state closes it.
        DropdownMenu(expanded = open, onDismissRequest = { onOpen(false) }) {
            // Language rows appear only when showLanguageMenu accepts the language count. The
            // captions and caption-lines sections below are shown in either case.
            if (DeckViewerLogic.showLanguageMenu(languages.size)) languages.forEach { lang ->
                MenuCheckRow(LanguageNames.label(lang), selected = lang == activeLang) { onPickLang(lang) }
            }
            // The captions content comes from the LiveStage. It receives the menu's column scope
            // and a callback that closes the menu.
            MenuSection(stringResource(R.string.live_captions))
            live.captionMenu(this) { onOpen(false) }
            // Caption line count setting.
            MenuSection(stringResource(R.string.viewer_caption_lines))
            // One row is drawn for each CaptionRowsSetting entry, in declaration order. The entry
            // equal to live.rowsSetting is marked, and picking one applies it and closes the menu.
            CaptionRowsSetting.entries.forEach { setting ->
                MenuCheckRow(setting.title.resolve(), selected = setting == live.rowsSetting) {
                    live.onRowsSetting(setting)
                    onOpen(false)
                }
            }
        }
    }
}

@Composable
fun MenuSection(title: String) {
    // Uppercasing uses the app's UI locale instead of the device default, so locale-specific case
    // rules follow the interface language.
    Text(
        title.uppercase(uiLocale()),
        modifier = Modifier.padding(start = Spacing.lg, top = Spacing.md, end = Spacing.lg, bottom = Spacing.xs),
        color = CueColors.faint,
        fontSize = 10.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.Monospace,
        letterSpacing = 0.08.em,
    )
}

@Composable
fun MenuCheckRow(title: String, selected: Boolean, onClick: () -> Unit) {
    // A selected row gets a check-mark prefix, the prompt colour and semibold weight. An
    // unselected row shows the plain title in ivory.
    DropdownMenuItem(
        text = {
            Text(
                if (selected) "✓  $title" else title,
                color = if (selected) CueColors.prompt else CueColors.ivory,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            )
        },
        onClick = onClick,
    )
}

@Composable
private fun BrowsePill(
    current: Int,
    total: Int,
    onNav: (Int) -> Unit,
    onBackToLive: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A corner size of 50 percent rounds each end into a half circle at the pill's 36dp height.
    val shape = RoundedCornerShape(50)
    val previousLabel = stringResource(R.string.viewer_previous_slide)
    val nextLabel = stringResource(R.string.viewer_next_slide)
    // The shadow is applied before clip so it draws outside the rounded outline. The border
    // follows the same shape, and the final padding insets the content.
    Row(
        modifier = modifier
            .height(36.dp)
            .shadow(15.dp, shape)
            .clip(shape)
            .background(CueColors.stage.copy(alpha = 0.92f))
            .border(1.dp, CueColors.prompt.copy(alpha = 0.45f), shape)
            .padding(start = Spacing.xs, end = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The arrow targets are 28dp boxes around 14dp chevrons, so the tappable area is larger
        // than the glyph.
        Box(
            modifier = Modifier.size(28.dp).clickableNoRipple { onNav(-1) }
                .semantics(mergeDescendants = false) {
                    contentDescription = previousLabel
                    role = Role.Button
                },
            contentAlignment = Alignment.Center,
        ) { ChevronLeftIcon(14.dp, CueColors.ivory) }
        // The values are shown exactly as passed, with no offset applied. A current of 3 and a
        // total of 12 reads "3 / 12".
        Text(
            "$current / $total",
            color = CueColors.ivory,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = FontFamily.Monospace,
        )
        Box(
            modifier = Modifier.size(28.dp).clickableNoRipple { onNav(1) }
                .semantics(mergeDescendants = false) {
                    contentDescription = nextLabel
                    role = Role.Button
                },
            contentAlignment = Alignment.Center,
        ) { ChevronRightIcon(14.dp, CueColors.ivory) }
        // The back-to-live label is its own rounded button inside the pill. Its semantics set only
        // the button role, and the visible text supplies what it says.
        Text(
            stringResource(R.string.viewer_back_to_live),
            color = CueColors.house,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.clip(shape)
                .background(CueColors.prompt)
                .clickableNoRipple(onBackToLive)
                .semantics(mergeDescendants = false) {
                    role = Role.Button
                }
                .padding(horizontal = Spacing.md, vertical = 5.dp),
        )
    }
}

// Round trigger for the host-owned overflow menu.
@Composable
fun LiveOverflowAnchor(onClick: () -> Unit) {
    // The label is resolved before the semantics block, which cannot read resources itself.
    val moreLabel = stringResource(R.string.common_more)
    LiveRoundIcon(
        Modifier.clickableNoRipple(onClick).semantics(mergeDescendants = false) {
            contentDescription = moreLabel
            role = Role.Button
        },
        {
            // Vertical ellipsis.
            Canvas(Modifier.size(16.dp)) {
                val c = CueColors.ivory
                val dot = 1.6.dp.toPx()
                // The three dots sit at 20%, 50% and 80% of the height. On the 16dp canvas, their
                // centres fall at 3.2dp, 8dp and 12.8dp, each with a 1.6dp radius.
                for (i in 0..2) drawCircle(c, radius = dot, center = Offset(size.width / 2f, size.height * (0.2f + i * 0.3f)))
            }
        },
    )
}
