/*
 * Renders the detail screen for one deck, with its title, kind, status and access, the View,
 * Present and Share actions, and an optional row to resume a presentation already running for it.
 * DeckDetailScreen takes its detail from a fresh DeckDetailCache entry or from DeckDetailLoader
 * wrapped in TransientRetry, and holds the outcome in a `DetailLoad` state. PresentSource turns
 * that state and the row's kind and status into a button mode, which enables Present, relabels it
 * for rehearsal and picks the reason line. Side effects warm a WebView engine and, once the detail
 * has loaded, preconnect to the artifact's origins. Small private composables format the elapsed
 * time and the kind and access labels, and the top bar and action label are shared with other
 * screens.
 */
package com.bellavan.cue.ui.decks

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bellavan.cue.R
import com.bellavan.cue.core.ActivePresentation
import com.bellavan.cue.core.Deck
import com.bellavan.cue.core.DeckDetailCache
import com.bellavan.cue.core.PreconnectPolicy
import com.bellavan.cue.core.TransientRetry
import com.bellavan.cue.core.WebViewWarmup
import com.bellavan.cue.ui.ChevronLeftIcon
import com.bellavan.cue.ui.LocalAppGraph
import com.bellavan.cue.ui.XIcon
import com.bellavan.cue.ui.clickableNoRipple
import com.bellavan.cue.ui.iconButtonLabel
import com.bellavan.cue.ui.offline.OfflineToggleRow
import com.bellavan.cue.ui.present.PresentSource
import com.bellavan.cue.ui.theme.CueColors
import com.bellavan.cue.ui.theme.Spacing
import com.bellavan.cue.ui.theme.StatusBadge
import com.bellavan.cue.ui.theme.cardSurface

import java.util.concurrent.CancellationException

/**
 * Deck detail: the artifact's title + kind/status, its access, then View, Present
 * and Share.
 */
@Composable
fun DeckDetailScreen(
    deck: Deck?,
    onBack: () -> Unit,
    onView: () -> Unit,
    onPresent: () -> Unit,
    onResume: (String) -> Unit,
    onShare: () -> Unit,
    details: DeckDetailCache? = null,
    ownedRow: Boolean = false,
) {
    // The app graph supplies the active-presentation store, the preconnect helper, the room origin
    // from app config and the detail loader's dependencies.
    val graph = LocalAppGraph.current
    // An in-memory presentation started but not yet ended for this deck, resumable from here.
    var activePresentation by remember(deck?.id) { mutableStateOf<ActivePresentation?>(null) }
    // The `remember` above is keyed on the same id, so switching decks resets the value to null
    // before this lookup runs again, and no other deck's presentation is shown in the meantime.
    LaunchedEffect(deck?.id) {
        activePresentation = deck?.id?.let { graph.activePresentation.resumable(it) }
    }
    // Published details drive the Present row.
    var load by remember(deck?.id) { mutableStateOf<DetailLoad>(DetailLoad.Loading) }

    // Warm a WebView engine while the detail is shown, so View opens against a ready engine.
    val engineContext = LocalContext.current
    // This is keyed on Unit, so it runs once while the screen stays in composition and does not
    // run again when the deck id changes.
    androidx.compose.runtime.LaunchedEffect(Unit) { WebViewWarmup.warm(engineContext) }

    // Overlap the artifact's connect + TLS handshake with the rest of the screen: once the
    // detail has loaded, preconnect to the `latestArtifactUrl` origins (null = no-op).
    val warmArtifactUrl = (load as? DetailLoad.Loaded)?.detail?.latestArtifactUrl
    // This is keyed on the host, so it runs again only when the artifact's host changes, not on
    // recomposition or on a new path. While the detail is loading or has failed, the URL and the
    // key are both null and the block does nothing.
    LaunchedEffect(warmArtifactUrl?.host) {
        warmArtifactUrl?.let { graph.preconnect.warm(PreconnectPolicy.origins(it, graph.appConfig.roomOrigin)) }
    }

    // The load runs once per deck id and is cancelled if the id changes or the screen leaves
    // composition. A null id leaves `load` as Loading.
    LaunchedEffect(deck?.id) {
        val targetId = deck?.id ?: return@LaunchedEffect
        // A recent cached detail for this id (within one minute) resolves instantly — no
        // spinner, no refetch.
        details?.fresh(targetId, 60_000L)?.let {
            load = DetailLoad.Loaded(it.detail)
            // A cache hit also skips the cache write below, so the entry keeps its original
            // timestamp.
            return@LaunchedEffect
        }
        load = DetailLoad.Loading
        // The try expression returns the new state, so `load` is assigned exactly once after the
        // fetch finishes.
        load = try {
            // DeckDetailLoader is built for this id and invoked inside TransientRetry.run, so a
            // failure reaches the catches below only once that wrapper gives up and rethrows.
            val detail = TransientRetry.run { DeckDetailLoader(graph, targetId)() }
            // Caching the result lets a revisit within the 60-second window show the detail
            // without a spinner.
            details?.put(detail)
            DetailLoad.Loaded(detail)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Any other exception becomes Failed, and the error itself is discarded.
            DetailLoad.Failed
        }
    }

    // Until the deck is known, the top bar shows the fallback title string.
    Scaffold(
        topBar = { DetailTopBar(deck?.title ?: stringResource(R.string.decks_detail_title_fallback), onBack) },
        containerColor = CueColors.house,
    ) { padding ->
        if (deck == null) {
            // With no deck, only the not-found message is shown, and the load effect has returned
            // early.
            Box(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentAlignment = Alignment.Center,
            ) { Text(stringResource(R.string.decks_not_found), color = CueColors.dim, fontSize = 15.sp) }
        } else {
            // `detail` is null while Loading or Failed, so `mode` below is also null in those
            // states.
            val detail = (load as? DetailLoad.Loaded)?.detail
            val mode = detail?.let {
                // The detail's kind wins, and the row's kind is used only when the detail leaves
                // kind null.
                PresentSource.mode(
                    kind = it.kind ?: deck.kind,
                    isPublished = it.isPublished,
                    hasArtifactUrl = it.hasPublishedVersion,
                )
            }
            // buttonMode owns every mode decision.
            val buttonMode = PresentSource.buttonMode(
                detailMode = mode,
                detailFailed = load is DetailLoad.Failed,
                ownedRow = ownedRow,
                rowKind = deck.kind,
                rowStatus = deck.status,
            )
            // Rehearsal is true only for the DraftRehearsal mode. It changes the Present label,
            // the resume row's title and the reason line.
            val rehearsal = buttonMode == PresentSource.Mode.DraftRehearsal
            val canPresent = PresentSource.canPresent(buttonMode)

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
                    .padding(Spacing.xl),
                verticalArrangement = Arrangement.spacedBy(Spacing.xl),
            ) {
                // Title + kind/status.
                Column(verticalArrangement = Arrangement.spacedBy(Spacing.md)) {
                    Text(deck.title, color = CueColors.ivory, fontSize = 30.sp, fontWeight = FontWeight.Bold, lineHeight = 36.sp)
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Spacing.md)) {
                        Text(kindLabel(deck.kind), color = CueColors.dim, fontSize = 15.sp)
                        StatusBadge(deck.status)
                    }
                }

                // Access, when the deck has one.
                deck.access?.let { access ->
                    Column(verticalArrangement = Arrangement.spacedBy(Spacing.xs)) {
                        Text(accessLabel(access), color = CueColors.ivory, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                        Text(stringResource(R.string.decks_detail_access_caption), color = CueColors.dim, fontSize = 12.sp)
                    }
                }

                // View, Present, Resume and Share actions.
                Column(verticalArrangement = Arrangement.spacedBy(Spacing.md)) {
                    // The filled button uses `prompt` as its background and `house` as its content
                    // color. The label lambda comes from DeckDetailViewParts.
                    Button(
                        onClick = onView,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = CueColors.prompt, contentColor = CueColors.house),
                        content = DeckDetailViewParts.viewLabel,
                    )
                    // The button stays visible but is disabled whenever the mode does not allow
                    // presenting, and the reason line below explains why.
                    OutlinedButton(
                        onClick = onPresent,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = canPresent,
                    ) { ActionLabel(stringResource(if (rehearsal) R.string.decks_detail_rehearse else R.string.shelf_present), color = CueColors.prompt) }

                    // Resume the in-memory presentation started for this deck — joins the same
                    // room again.
                    activePresentation?.let { presentation ->
                        ResumeRow(
                            presentation = presentation,
                            isRehearsal = rehearsal,
                            onResume = { onResume(presentation.roomId) },
                            onForget = {
                                graph.activePresentation.clear()
                                activePresentation = null
                            },
                        )
                    }

                    // Share is always enabled and does not depend on the detail load.
                    OutlinedButton(
                        onClick = onShare,
                        modifier = Modifier.fillMaxWidth(),
                        content = DeckDetailViewParts.shareAccessLabel,
                    )

                    // Offline toggle for everything that isn't a document.
                    if (deck.kind.lowercase() != "document") {
                        // The kind is compared case-insensitively, so "Document" also hides the
                        // toggle.
                        OfflineToggleRow(deck.id)
                    }

                    // Reason line that explains any disabled action.
                    if (detail != null && !canPresent) {
                        // Only the first matching branch shows. A loaded detail that cannot be
                        // presented shows the publish hint even in rehearsal mode, and Loading
                        // shows its hint only while Present is disabled.
                        Text(stringResource(R.string.decks_detail_publish_to_present), color = CueColors.dim, fontSize = 13.sp)
                    } else if (rehearsal) {
                        Text(stringResource(R.string.decks_detail_rehearsal_note), color = CueColors.dim, fontSize = 13.sp)
                    } else if (load is DetailLoad.Failed) {
                        Text(stringResource(R.string.decks_detail_load_failed), color = CueColors.dim, fontSize = 13.sp)
                    } else if (load is DetailLoad.Loading && !canPresent) {
                        Text(stringResource(R.string.detail_loading_details), color = CueColors.dim, fontSize = 13.sp)
                    }
                }
            }
        }
    }
}

/**
 * The text area resumes the presentation by its room id. The X clears the store and the local
 * state, so the row disappears at once.
 */
@Composable
private fun ResumeRow(
    presentation: ActivePresentation,
    isRehearsal: Boolean,
    onResume: () -> Unit,
    onForget: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .cardSurface(12.dp)
            .padding(horizontal = Spacing.md, vertical = Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // `weight(1f)` gives the tappable text the remaining width, which keeps the dismiss X at
        // the end of the row.
        Column(
            modifier = Modifier
                .weight(1f)
                .clip(RoundedCornerShape(12.dp))
                .clickableNoRipple(onResume)
                .padding(vertical = Spacing.xs),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                text = stringResource(
                    if (isRehearsal) R.string.decks_resume_rehearsal else R.string.decks_resume_presentation,
                ),
                color = CueColors.prompt,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The elapsed time is read from the clock during composition, so it changes only when
            // this row recomposes.
            Text(
                text = stillRunningText(presentation.startedAtMs, System.currentTimeMillis()),
                color = CueColors.dim,
                fontSize = 12.sp,
            )
        }
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .clickableNoRipple(onForget)
                .iconButtonLabel(stringResource(R.string.common_dismiss))
                .padding(Spacing.sm),
            contentAlignment = Alignment.TopStart,
        ) {
            XIcon(size = 14.dp, tint = CueColors.faint)
        }
    }
}

/**
 * Formats elapsed time in whole minutes. For example, 30 s gives "just now", 45 min gives the
 * minutes plural, 120 min gives the hours plural with 2, and 125 min gives the hours-and-minutes
 * string with 2 and 5.
 */
@Composable
private fun stillRunningText(startedAtMs: Long, nowMs: Long): String {
    // Integer division floors the value, so 119 s counts as 1 minute. A start time later than now
    // is clamped to 0 and shows "just now".
    val minutes = ((nowMs - startedAtMs) / 60_000L).coerceAtLeast(0L).toInt()
    return when {
        minutes < 1 -> stringResource(R.string.decks_resume_started_just_now)
        minutes < 60 -> pluralStringResource(R.plurals.decks_resume_started_minutes, minutes, minutes)
        // An exact number of hours uses the hours plural alone, which avoids showing 0 minutes.
        minutes % 60 == 0 -> pluralStringResource(R.plurals.decks_resume_started_hours, minutes / 60, minutes / 60)
        else -> stringResource(R.string.decks_resume_started_hours_minutes, minutes / 60, minutes % 60)
    }
}

/**
 * "deck" and "document" map to localized strings whatever their case. Any other kind is shown as
 * given with its first character uppercased, so "slides" becomes "Slides".
 */
@Composable
private fun kindLabel(kind: String) = when (kind.lowercase()) {
    "deck" -> stringResource(R.string.decks_kind_deck)
    "document" -> stringResource(R.string.decks_kind_document)
    else -> kind.replaceFirstChar { ch -> ch.uppercase() }
}

/**
 * Known access values map to localized strings without regard to case. An unknown value such as
 * "invite" is shown with its first character uppercased, as "Invite".
 */
@Composable
private fun accessLabel(access: String) = when (access.lowercase()) {
    "public" -> stringResource(R.string.decks_access_public)
    "link" -> stringResource(R.string.decks_access_link)
    "gated" -> stringResource(R.string.decks_access_gated)
    else -> access.replaceFirstChar { ch -> ch.uppercase() }
}

/**
 * The default color `house` matches the content color of the filled View button, and callers on
 * outlined buttons pass `prompt` instead.
 */
@Composable
internal fun ActionLabel(text: String, color: androidx.compose.ui.graphics.Color = CueColors.house) {
    Text(text, modifier = Modifier.padding(vertical = Spacing.sm), color = color, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * The back control is a clipped, ripple-free box that carries an accessibility label.
 */
@Composable
internal fun DetailTopBar(title: String, onBack: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(CueColors.house)
            .padding(horizontal = Spacing.md, vertical = Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .clickableNoRipple(onBack)
                .iconButtonLabel(stringResource(R.string.common_back))
                .padding(Spacing.xs),
            contentAlignment = Alignment.TopStart,
        ) { ChevronLeftIcon(size = 24.dp, tint = CueColors.ivory) }
        Spacer(Modifier.width(Spacing.sm))
        // The title is limited to one line with the default clip overflow, so long titles are cut
        // off without an ellipsis.
        Text(title, color = CueColors.ivory, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}
