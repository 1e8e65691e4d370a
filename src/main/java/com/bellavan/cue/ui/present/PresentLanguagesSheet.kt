/*
 * Presenter language controls in Compose, driven entirely by PresentModel. The chip row asks
 * PresenterLanguages for a status, shows it as a one-line chip, and keeps two local flags that
 * decide whether the language sheet or the caption-language sheet is shown. The language sheet
 * reads the room, pane and spoken languages from the model and writes choices back through the
 * model's change methods. Each picker is a LanguageSection whose dropdown content receives a close
 * callback to call after applying a choice. automaticPaneLang gives the pane language that applies
 * when the presenter has made no explicit pick.
 */
package com.bellavan.cue.ui.present

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bellavan.cue.R
import com.bellavan.cue.core.LanguageNames
import com.bellavan.cue.ui.clickableNoRipple
import com.bellavan.cue.ui.LocalAppGraph
import com.bellavan.cue.ui.theme.CueColors
import com.bellavan.cue.ui.theme.Spacing
import com.bellavan.cue.ui.viewer.MenuCheckRow

/**
 * Language chip assembled from one status value, with the spoken sentences
 * as its content description. Tapping it opens the language sheet.
 */
@Composable
internal fun PresentLanguageChipRow(model: PresentModel) {
    // Both flags are local to this composable, so they are lost when it leaves the composition;
    // the two sheets are kept apart only because the caption-sheet callback clears sheetOpen
    // before setting translateIntoOpen.
    var sheetOpen by remember { mutableStateOf(false) }
    var translateIntoOpen by remember { mutableStateOf(false) }
    // A null status only hides the chip: the sheet blocks below sit outside this check, so a sheet
    // that is already open stays open if the status later becomes null.
    val status = PresenterLanguages.status(
        isRehearsal = model.isRehearsal,
        deckLanguages = model.deckLanguages,
        manifestDefault = model.detail?.manifest?.defaultLang,
        roomLang = model.roomLang,
        paneLang = model.previewLang,
        captionsAllowed = model.captionsAllowed,
        captionsOn = model.captionsOn,
        spoken = model.spokenLang,
        offered = model.offeredCaptionLangs,
    )

    if (status != null) {
        // Segments are resolved and joined with a middle dot, so segments "EN" and "Captions" give
        // "EN · Captions"; the chip is limited to one line and ellipsized, which is why the full
        // wording is carried separately below.
        val chipText = PresenterLanguages.chipSegments(status)
            .map { it.resolve() }
            .joinToString(" · ")
        // The spoken sentences are joined with single spaces and set as the chip's content
        // description, so screen readers get the full policy text even when the visible chip is
        // truncated.
        val policyText = PresenterLanguages.spokenSentences(status)
            .map { it.resolve() }
            .joinToString(" ")
        // Resolved here because the clickable lambda is not composable; it is passed as
        // onClickLabel for accessibility services.
        val open = stringResource(R.string.present_lang_a11y_open)

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Spacing.lg)
                .padding(bottom = Spacing.xs),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Modifier order matters: clip and background before clickable make the tap area and
            // its indication follow the pill shape, and padding last puts the inner spacing inside
            // that area.
            Text(
                text = chipText,
                color = CueColors.ivory,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(CueColors.stage)
                    .clickable(role = Role.Button, onClickLabel = open) {
                        sheetOpen = true
                    }
                    .semantics { contentDescription = policyText }
                    .padding(horizontal = Spacing.md, vertical = 5.dp),
            )
        }
    }

    if (sheetOpen) {
        // Dismissing only clears sheetOpen; the caption callback also clears any caption-language
        // error held by the model, so the next sheet does not start with a stale error.
        PresentLanguagesSheet(
            model = model,
            onDismiss = { sheetOpen = false },
            onOpenCaptionLanguages = {
                // Close this sheet, then open the caption-language one.
                sheetOpen = false
                model.clearCaptionLangsError()
                translateIntoOpen = true
            },
        )
    }
    // This sheet is independent of the language sheet: dismissing it does not reopen the language
    // sheet.
    if (translateIntoOpen) {
        TranslateIntoSheet(
            model = model,
            onDismiss = { translateIntoOpen = false },
        )
    }
}

/**
 * The presenter language sheet: audience language, own pane language, spoken
 * language and the entry to the caption languages.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PresentLanguagesSheet(
    model: PresentModel,
    onDismiss: () -> Unit,
    onOpenCaptionLanguages: () -> Unit,
) {
    // Skipping the partially expanded state makes the sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Both the audience and the mine menus list the deck languages in this order; deckDefault is
    // null when detail or its manifest is absent.
    val offered = model.deckLanguages
    val deckDefault = model.detail?.manifest?.defaultLang

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = CueColors.house,
    ) {
        // Scrolling is applied before padding, so the padding belongs to the scrolled content and
        // the bottom gap scrolls with it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Spacing.lg)
                .padding(bottom = Spacing.xl),
            verticalArrangement = Arrangement.spacedBy(Spacing.md),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(R.string.present_lang_sheet_title),
                color = CueColors.ivory,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )

            // Audience + mine only apply to a deck with more than one language.
            if (offered.size > 1) {
                // A non-null reason disables the section and is shown as its note; a null reason
                // leaves it tappable.
                val gatedReason = PresenterLanguages.audienceLockedReason(
                    model.holdsAuthority,
                )
                // The displayed value is worked out from the room override, the offered languages
                // and the deck default; every menu item applies its change and then calls close to
                // collapse the dropdown.
                LanguageSection(
                    title = stringResource(R.string.present_lang_audience_title),
                    value = PresenterLanguages
                        .audienceValue(model.roomLang, offered, deckDefault)
                        .resolve(),
                    help = stringResource(R.string.present_lang_audience_help),
                    note = gatedReason?.resolve(),
                    // A locked state, not a failure: the value is shown but not tappable.
                    enabled = gatedReason == null,
                ) { close ->
                    // First item: the deck's default language, clearing the room override.
                    MenuCheckRow(
                        title = PresenterLanguages
                            .deckDefaultLabel(offered, deckDefault)
                            .resolve(),
                        selected = model.roomLang == null,
                        onClick = {
                            model.changeRoomLang(null)
                            close()
                        },
                    )
                    // A row is checked only when roomLang equals its code, so a room language that
                    // is not in offered leaves neither this row nor the default row checked.
                    for (code in offered) {
                        MenuCheckRow(
                            title = LanguageNames.label(code),
                            selected = model.roomLang == code,
                            onClick = {
                                model.changeRoomLang(code)
                                close()
                            },
                        )
                    }
                }

                // This divider is drawn only inside the multi-language branch, between the
                // audience and mine sections.
                HorizontalDivider(color = CueColors.faint.copy(alpha = 0.3f))

                // The automatic choice is computed with no pane pick; if it is null, previewLang
                // is used both for the displayed value and for the automatic row's label, e.g. no
                // pick and automatic "de" show the automatic label built from "de".
                val automatic = automaticPaneLang(model)
                LanguageSection(
                    title = stringResource(R.string.present_lang_mine_title),
                    value = PresenterLanguages
                        .mineValue(model.panePick, automatic ?: model.previewLang)
                        .resolve(),
                    help = stringResource(R.string.present_lang_mine_help),
                ) { close ->
                    MenuCheckRow(
                        title = PresenterLanguages
                            .automaticLabel(automatic ?: model.previewLang)
                            .resolve(),
                        selected = model.panePick == null,
                        onClick = {
                            model.changePaneLang(null)
                            close()
                        },
                    )
                    // Same pattern as the audience menu: a null panePick checks the automatic row,
                    // and a pick outside offered checks nothing.
                    for (code in offered) {
                        MenuCheckRow(
                            title = LanguageNames.label(code),
                            selected = model.panePick == code,
                            onClick = {
                                model.changePaneLang(code)
                                close()
                            },
                        )
                    }
                }
            }

            // The spoken section and the caption row appear only when captions are allowed,
            // independent of how many languages the deck has.
            if (model.captionsAllowed) {
                // The divider is drawn only when the sections above were drawn; with a
                // single-language deck the spoken section follows the title directly.
                if (offered.size > 1) {
                    HorizontalDivider(color = CueColors.faint.copy(alpha = 0.3f))
                }

                // Options come from model.spokenOptions rather than the deck languages; a
                // spokenLang outside that list leaves no row checked.
                LanguageSection(
                    title = stringResource(R.string.present_lang_spoken_title),
                    value = SpokenLanguage.display(model.spokenLang),
                    help = stringResource(R.string.present_lang_spoken_help),
                ) { close ->
                    model.spokenOptions.forEach { code ->
                        MenuCheckRow(
                            title = SpokenLanguage.display(code),
                            selected = code == model.spokenLang,
                            onClick = {
                                model.changeSpokenLang(code)
                                close()
                            },
                        )
                    }
                }

                // Caption-language summary, shown only when there is one;
                // tapping it opens the caption-language sheet.
                PresenterLanguages.captionSummary(model.talkCaptions, model.spokenLang)
                    ?.let { summary ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(12.dp))
                                .background(CueColors.stage)
                                .clickable(role = Role.Button, onClick = onOpenCaptionLanguages)
                                .padding(horizontal = Spacing.md, vertical = Spacing.sm),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Weight 1 lets the title and summary take the remaining width,
                            // pushing the chevron to the end of the row.
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    text = stringResource(R.string.caption_languages_title),
                                    color = CueColors.ivory,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                                Text(
                                    text = summary.resolve(),
                                    color = CueColors.dim,
                                    fontSize = 12.sp,
                                )
                            }
                            // The chevron is a plain text glyph; the whole row, not the glyph,
                            // carries the click.
                            Text(
                                text = "›",
                                color = CueColors.dim,
                                fontSize = 18.sp,
                            )
                        }
                    }
            }
        }
    }
}

/**
 * A titled language picker: tapping the value opens [menu]; help text and an
 * optional note sit below.
 */
@Composable
private fun LanguageSection(
    title: String,
    value: String,
    help: String,
    note: String? = null,
    enabled: Boolean = true,
    menu: @Composable (close: () -> Unit) -> Unit,
) {
    // Each section holds its own expanded flag, so opening one dropdown does not affect another.
    var expanded by remember { mutableStateOf(false) }

    Column(
        verticalArrangement = Arrangement.spacedBy(Spacing.xs),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = title,
            color = CueColors.ivory,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The Box makes the value text the anchor the DropdownMenu is positioned against.
        Box(contentAlignment = Alignment.TopStart) {
            Text(
                text = value,
                color = if (enabled) CueColors.prompt else CueColors.faint,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                // Tappable without a ripple only while enabled.
                modifier = Modifier
                    .then(
                        if (enabled) {
                            // Only the enabled branch installs a click handler; the disabled
                            // branch adds an empty modifier, so a locked value cannot be tapped
                            // and is drawn in the faint color.
                            Modifier.clickableNoRipple { expanded = true }
                        } else {
                            Modifier
                        }
                    )
                    .padding(vertical = 2.dp),
            )
            // Requiring enabled as well hides the menu while the section is locked, even if
            // expanded was set before it became locked.
            DropdownMenu(
                expanded = expanded && enabled,
                onDismissRequest = { expanded = false },
            ) {
                // The close callback handed to the menu content only resets expanded; callers
                // apply their change first and then call it.
                menu { expanded = false }
            }
        }
        Text(
            text = help,
            color = CueColors.dim,
            fontSize = 12.sp,
        )
        // The note is optional and is rendered below the help text only when given, such as the
        // lock reason for the audience section.
        if (note != null) {
            Text(
                text = note,
                color = CueColors.dim,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * The automatically chosen pane language, from the room language, the reading
 * preference and the deck's languages.
 */
@Composable
fun automaticPaneLang(model: PresentModel): String? = PresenterPaneLang.resolve(
    panePick = null,
    roomLang = model.roomLang,
    effectiveReading = LocalAppGraph.current.prefs.value.effectiveReading,
    deckLanguages = model.deckLanguages,
    deckDefault = model.detail?.manifest?.defaultLang,
)
