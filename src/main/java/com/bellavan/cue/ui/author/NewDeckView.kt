/*
 * Builds the new-deck screen and its parts in Jetpack Compose. NewDeckScreen creates one
 * NewDeckModel, wired to an AuthorApi and an AuthorJobStream on the screen's coroutine scope, and
 * switches its body on model.phase. The four bodies are a compose page (agent portal plus template
 * gallery), a working page that streams progress lines, a done page and a failed page. Templates
 * load once when the screen enters composition, and choosing one calls startFromTemplate on that
 * scope. Cancel, system back and disposal each call model.teardown, while Try again goes back to
 * the compose page through backToCompose.
 */
package com.bellavan.cue.ui.author

import android.content.ClipData
import android.content.ClipboardManager
import androidx.activity.compose.BackHandler
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavan.cue.R
import com.bellavan.cue.ui.CheckCircleIcon
import com.bellavan.cue.ui.TriangleAlertIcon
import com.bellavan.cue.ui.clickableNoRipple
import com.bellavan.cue.ui.LocalAppGraph
import com.bellavan.cue.ui.theme.cardSurface
import com.bellavan.cue.ui.theme.CueColors
import com.bellavan.cue.ui.theme.Spacing
import kotlinx.coroutines.launch

// ── Progress log ─────────────────────────────────────────────────────────────

@Composable
fun AuthorProgressLog(lines: List<ProgressEvent>, modifier: Modifier = Modifier) {
    // Keeps the scroll position across recompositions so the auto-scroll below can move it.
    val listState = rememberLazyListState()
    // Keyed on the count, so the effect restarts each time lines are added or removed: going from
    // 3 to 4 lines scrolls to index 3 and animates the newest line into view. An edit that leaves
    // the count unchanged does not scroll.
    LaunchedEffect(lines.size) {
        // lastIndex is -1 on an empty list, and the guard keeps that value from reaching
        // animateScrollToItem.
        if (lines.isNotEmpty()) listState.animateScrollToItem(lines.lastIndex)
    }
    LazyColumn(
        modifier = modifier
            .fillMaxWidth()
            .cardSurface(),
        state = listState,
        contentPadding = PaddingValues(Spacing.md),
        verticalArrangement = Arrangement.spacedBy(Spacing.sm),
    ) {
        // With no lines yet, a single placeholder item from NewDeckViewParts fills the card
        // instead.
        if (lines.isEmpty()) item(content = NewDeckViewParts.warmingUpPlaceholder)
        // Keys come from event ids, so those ids must be unique within the list, because Compose's
        // lazy lists reject duplicate keys. Stable keys also let existing rows keep their state as
        // new lines arrive.
        items(lines.size, key = { lines[it].id }) { idx ->
            ProgressLogRow(lines[idx])
        }
    }
}

/** One log line: its kind badge, then its text. */
@Composable
private fun ProgressLogRow(event: ProgressEvent) {
    // Top alignment keeps the badge level with the first line of text when the text wraps.
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
        KindBadge(event.kind)
        Text(event.text, color = CueColors.ivory, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
    }
}

@Composable
fun KindBadge(kind: String) {
    // Matching on the lowercased kind treats "GATE" and "gate" the same. Any other kind falls
    // through to its own uppercased text in the faint colour, so "retry" shows as RETRY.
    // String.lowercase uses the invariant locale, so the match doesn't depend on the device
    // language.
    val (label, color) = when (kind.lowercase()) {
        "attempt" -> stringResource(R.string.author_kind_attempt) to CueColors.prompt
        "gate" -> stringResource(R.string.author_kind_gate) to CueColors.okGreen
        "info" -> stringResource(R.string.author_kind_info) to CueColors.faint
        "tool" -> stringResource(R.string.author_kind_tool) to CueColors.dim
        "model" -> stringResource(R.string.author_kind_model) to CueColors.prompt
        else -> kind.uppercase() to CueColors.faint
    }
    // The fixed 42 dp width lines up the text column of every log row, and a longer label wraps
    // inside that width.
    Text(
        text = label,
        color = color,
        fontSize = 9.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Monospace,
        letterSpacing = 0.5.sp,
        modifier = Modifier.width(42.dp),
    )
}

// ── New Deck screen ──────────────────────────────────────────────────────────

/**
 * The new-deck flow: start from the agent portal or a template, follow the build in the
 * progress log, then open the result or go back and try again.
 */
@Composable
fun NewDeckScreen(onClose: () -> Unit, onSaved: () -> Unit) {
    // The API client, HTTP client and app config all come from this composition local.
    val graph = LocalAppGraph.current
    // Compose cancels this scope when the screen leaves composition, which bounds the
    // template-start calls launched on it and any work the stream runs in it.
    val scope = rememberCoroutineScope()
    // remember has no keys, so one model lives for as long as this screen stays in composition,
    // and a new graph value would not rebuild it.
    val model = remember {
        val authorApi = AuthorApi(graph.api)
        // The job stream gets the same AuthorApi instance as the model, plus the HTTP client and
        // the app origin.
        NewDeckModel(
            authorApi,
            AuthorJobStream(graph.httpClient, authorApi, graph.appConfig.appOrigin, scope),
        )
    }

    // The Unit key makes templates load once per entry into composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { model.loadTemplates() }
    // Runs teardown when the screen leaves composition by any route, including routes that call
    // onClose or onSaved without tearing down first.
    DisposableEffect(Unit) {
        onDispose { model.teardown() }
    }

    // System back: tear down the model, then close.
    BackHandler {
        model.teardown()
        onClose()
    }

    Column(Modifier
        .fillMaxSize()
        .background(CueColors.house)) {
        // Cancel does the same two steps as system back, in the same order.
        NewDeckTopBar(
            onCancel = {
                model.teardown()
                onClose()
            },
        )

        // Binding the phase to a local lets the Working and Failed branches read their smart-cast
        // fields, title and message.
        when (val phase = model.phase) {
            is NewDeckModel.Phase.Compose -> ComposeContent(model = model, scope = scope)
            is NewDeckModel.Phase.Working -> WorkingContent(title = phase.title, model = model)
            is NewDeckModel.Phase.Done -> DoneContent(onFinished = onSaved)
            is NewDeckModel.Phase.Failed -> FailedContent(
                message = phase.message.resolve(),
                model = model,
                onClose = onClose,
            )
        }
    }
}

@Composable
private fun NewDeckTopBar(onCancel: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(CueColors.house)
            .padding(horizontal = Spacing.lg, vertical = Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            stringResource(R.string.common_cancel),
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .clickableNoRipple(onCancel)
                .padding(Spacing.xs),
            color = CueColors.prompt,
            fontSize = 16.sp,
        )
        // The two spacers of weight 1 share the leftover width equally, which places the title
        // midway between the cancel label and the fixed spacer at the end.
        Spacer(Modifier.weight(1f))
        Text(
            stringResource(R.string.author_new_deck_title),
            color = CueColors.ivory,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.weight(1f))
        // Balances the cancel label so the title stays centred.
        Spacer(Modifier.width(56.dp))
    }
}

// ── Compose (agent portal + templates) ───────────────────────────────────────

@Composable
private fun ComposeContent(model: NewDeckModel, scope: kotlinx.coroutines.CoroutineScope) {
    // The vertical scroll lets the portal panel and gallery grow past the screen height. Padding
    // comes after the scroll modifier, so it scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(Spacing.lg),
        verticalArrangement = Arrangement.spacedBy(Spacing.xl),
    ) {
        // ── Agent portal ──
        AgentPanel()
        // ── Template door ──
        TemplateDoor(model = model, scope = scope)
    }
}

/**
 * The agent portal: the connect URL (tap to open, or copy it) and a QR code that encodes
 * the same URL.
 */
@Composable
private fun AgentPanel() {
    // One value feeds the link text, the QR image, the Custom Tab and the clipboard, so all four
    // always agree.
    val portal = "https://portal.example/connect"
    val context = LocalContext.current
    // remember keeps the flag across recompositions, and the flag drives the copy button's label.
    var copied by remember { mutableStateOf(false) }
    // Reset the "Copied" label after 1.6 s.
    LaunchedEffect(copied) {
        // Setting copied to true restarts the effect, which waits 1600 ms and then clears the
        // flag. Tapping again while it is still true changes no key, so the timer does not
        // restart. Clearing the flag restarts the effect once more, and this guard makes that run
        // do nothing.
        if (copied) {
            kotlinx.coroutines.delay(1600)
            copied = false
        }
    }
    // Build the QR bitmap off the main thread.
    val qrImage = produceState<androidx.compose.ui.graphics.ImageBitmap?>(null, portal) {
        // Rendering runs on the Default dispatcher. produceState starts at null and reruns only
        // when portal changes. If render returns null, the value stays null and the spinner keeps
        // showing.
        value = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Default) {
            loadQrImage(portal)
        }
    }

    // The translucent prompt tint sits under the border, and both use the same 14 dp rounding so
    // their edges match.
    Column(
        Modifier
            .fillMaxWidth()
            .background(CueColors.prompt.copy(alpha = 0.10f), RoundedCornerShape(14.dp))
            .androidxBorder(shape = RoundedCornerShape(14.dp))
            .padding(Spacing.lg),
        verticalArrangement = Arrangement.spacedBy(Spacing.md),
    ) {
        // Title
        Text(
            stringResource(R.string.author_agent_title),
            color = CueColors.ivory,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // Body
        Text(
            stringResource(R.string.author_agent_body),
            color = CueColors.dim,
            fontSize = 14.sp,
        )
        // The portal URL; tapping opens it in a Custom Tab.
        Text(
            text = portal,
            color = CueColors.prompt,
            fontSize = 14.sp,
            fontFamily = FontFamily.Monospace,
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .clickableNoRipple { openUrl(context, portal) }
                .padding(vertical = Spacing.xs),
        )
        // QR code for the portal URL, on a white surface once it is ready so it scans
        // reliably against the dark background.
        Box(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .widthIn(max = 240.dp)
                .fillMaxWidth()
                .aspectRatio(1f)
                .clip(RoundedCornerShape(14.dp))
                .background(if (qrImage.value != null) Color.White else CueColors.stage)
                .padding(Spacing.md),
            contentAlignment = Alignment.Center,
        ) {
            // Reading qrImage.value here subscribes the box to it, so the image replaces the
            // spinner as soon as produceState sets the value.
            if (qrImage.value != null) {
                Image(
                    bitmap = qrImage.value!!,
                    contentDescription = stringResource(R.string.author_agent_qr_a11y),
                    modifier = Modifier.fillMaxWidth(),
                    // Fit keeps the whole symbol visible; FilterQuality.None keeps module edges
                    // sharp when the bitmap is scaled.
                    contentScale = ContentScale.Fit,
                    filterQuality = FilterQuality.None,
                )
            } else {
                // Spinner until the bitmap is ready.
                CircularProgressIndicator(modifier = Modifier.size(20.dp), color = CueColors.prompt)
            }
        }
        Text(
            stringResource(R.string.author_agent_qr_hint),
            color = CueColors.faint,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
        // Copy button.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .cardSurface(12.dp)
                .clickableNoRipple {
                    // Copies first, then flips the flag that swaps the label to the copied text.
                    copyUrl(context, portal)
                    copied = true
                }
                .padding(vertical = Spacing.md),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                stringResource(if (copied) R.string.author_copied else R.string.author_copy_link),
                color = CueColors.prompt,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/** The portal QR as an image, drawn by the same encoder as the room's join code. */
private fun loadQrImage(text: String): androidx.compose.ui.graphics.ImageBitmap? =
    com.bellavan.cue.ui.present.JoinQrCode.render(text)?.asImageBitmap()

/**
 * Opens the URL in a Custom Tab with default settings, launched from the composable's context.
 */
private fun openUrl(context: android.content.Context, url: String) {
    CustomTabsIntent.Builder()
        .build()
        .launchUrl(context, android.net.Uri.parse(url))
}

private fun copyUrl(context: android.content.Context, url: String) {
    // getSystemService can return null. The safe cast plus the elvis return exits without copying
    // in that case, or when the service isn't a ClipboardManager.
    val cm = context.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as? ClipboardManager
        ?: return
    // The first argument is the clip's user-visible label, and the URL itself is the plain-text
    // content.
    cm.setPrimaryClip(ClipData.newPlainText("cue connect link", url))
}

// ── Not-enabled banner ────────────────────────────────────────────────────────

@Composable
private fun NotEnabledBanner() {
    // A tally-tinted card with the prompt-coloured border, shown above the gallery whenever
    // model.notEnabled is true.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(CueColors.tally.copy(alpha = 0.12f), RoundedCornerShape(12.dp))
            .androidxBorder(shape = RoundedCornerShape(12.dp))
            .padding(Spacing.md),
        verticalArrangement = Arrangement.spacedBy(Spacing.xs),
    ) {
        Text(
            stringResource(R.string.author_not_enabled_title),
            color = CueColors.ivory,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold
        )
        Text(stringResource(R.string.author_not_enabled_body), color = CueColors.dim, fontSize = 13.sp)
    }
}

/**
 * Appends a 0.5 dp border in the prompt colour at 35% alpha. Because it follows background in the
 * chain, it draws on top of that background.
 */
private fun Modifier.androidxBorder(shape: androidx.compose.ui.graphics.Shape): Modifier =
    this.then(Modifier.border(0.5.dp, CueColors.prompt.copy(alpha = 0.35f), shape))

// ── Template door ─────────────────────────────────────────────────────────────

@Composable
private fun TemplateDoor(model: NewDeckModel, scope: kotlinx.coroutines.CoroutineScope) {
    // The banner and the error row appear only when their model fields are set. One of the three
    // template states always follows them.
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.md)) {
        // Section header
        DoorHeader(
            title = stringResource(R.string.author_template_door_title),
            subtitle = stringResource(R.string.author_template_door_subtitle),
        )

        if (model.notEnabled) NotEnabledBanner()

        // composeError shows as its own row, independent of the template state below it.
        model.composeError?.let { err ->
            SystemRow(text = err.resolve())
        }

        // Gallery states
        when (val ts = model.templatesState) {
            is NewDeckModel.TemplatesState.Loading -> {
                Row(
                    modifier = Modifier.padding(vertical = Spacing.md),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), color = CueColors.prompt)
                    Text(
                        stringResource(R.string.author_loading_templates),
                        color = CueColors.dim,
                        fontSize = 14.sp
                    )
                }
            }

            is NewDeckModel.TemplatesState.Loaded -> {
                // An empty list still counts as loaded, but it shows the no-templates text instead
                // of an empty row.
                if (ts.templates.isEmpty()) {
                    Text(
                        stringResource(R.string.author_no_templates),
                        color = CueColors.dim,
                        fontSize = 14.sp,
                    )
                } else {
                    // Selecting a card launches startFromTemplate on the screen scope, so the call
                    // is cancelled if the screen leaves composition before it returns.
                    TemplateGallery(templates = ts.templates) { tpl ->
                        scope.launch { model.startFromTemplate(tpl) }
                    }
                }
            }

            is NewDeckModel.TemplatesState.Failed -> {
                // A failed load shows the model's resolved message in the same tinted row used for
                // compose errors.
                SystemRow(text = ts.message.resolve())
            }
        }
    }
}

@Composable
private fun DoorHeader(title: String, subtitle: String) {
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.xs)) {
        Text(title, color = CueColors.ivory, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        Text(subtitle, color = CueColors.dim, fontSize = 13.sp)
    }
}

@Composable
private fun SystemRow(text: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(CueColors.tally.copy(alpha = 0.10f), RoundedCornerShape(10.dp))
            .padding(Spacing.sm),
        horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        // Weight 1 lets the text take the row's full width and wrap inside it.
        Text(text, color = CueColors.dim, fontSize = 13.sp, modifier = Modifier.weight(1f))
    }
}

// ── Template gallery ──────────────────────────────────────────────────────────

@Composable
private fun TemplateGallery(templates: List<Template>, onSelect: (Template) -> Unit) {
    val graph = LocalAppGraph.current
    // Cover images live under the app origin's tpl segment. HttpUrl's builder adds that segment
    // without a trailing slash, so a slug of intro later yields origin/tpl/intro.jpg.
    val tplBase = graph.appConfig.appOrigin.newBuilder().addPathSegment("tpl").build().toString()
    LazyRow(
        contentPadding = PaddingValues(horizontal = 0.dp, vertical = Spacing.xs),
        horizontalArrangement = Arrangement.spacedBy(Spacing.md),
    ) {
        // Slugs both key the items and build the image URLs, so each slug must be unique within
        // the list.
        items(templates.size, key = { templates[it].slug }) { idx ->
            TemplateCard(
                template = templates[idx],
                tplBase = tplBase,
                onClick = { onSelect(templates[idx]) },
            )
        }
    }
}

/**
 * One gallery card: a slug-seeded gradient with the template cover drawn on top of it.
 */
@Composable
internal fun TemplateCard(template: Template, tplBase: String, onClick: () -> Unit) {
    // Slug-seeded hue for the fallback gradient.
    val hue = TemplateSwatch.hueDegrees(template.slug)
    // Color.hsv accepts a hue only from 0 to 360, so hueDegrees must stay in that range. The top
    // stop uses saturation 0.35 and value 0.32.
    val top = Color.hsv(hue.toFloat(), 0.35f, 0.32f)
    // The bottom stop turns the hue 28.8 degrees further and is darker and less saturated. The
    // modulo wraps the result, so a hue of 340 gives 8.8.
    val bottom = Color.hsv((hue + 28.8f) % 360f, 0.30f, 0.20f)
    // Without offsets, linearGradient runs from the top-left to the bottom-right of the box.
    val brush = Brush.linearGradient(listOf(top, bottom))
    Column(
        modifier = Modifier
            .width(200.dp)
            .clickableNoRipple(onClick),
        verticalArrangement = Arrangement.spacedBy(Spacing.sm),
    ) {
        // The gradient sits under the cover image, so it shows while the cover loads and whenever
        // no cover draws.
        Box(
            modifier = Modifier
                .size(width = 200.dp, height = 112.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(brush)
                .androidxBorderFaint(shape = RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.TopStart,
        ) {
            // Crop fills the 200 by 112 dp frame and trims any overflow. The path comes from
            // string templating, so the slug goes in exactly as given.
            coil3.compose.AsyncImage(
                model = "$tplBase/${template.slug}.jpg",
                contentDescription = null, // decorative; the title below labels it
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        // A single line with an ellipsis keeps every card the same height.
        Text(
            template.title,
            color = CueColors.ivory,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Works like androidxBorder, but uses the faint colour.
 */
private fun Modifier.androidxBorderFaint(shape: androidx.compose.ui.graphics.Shape): Modifier =
    this.then(Modifier.border(0.5.dp, CueColors.faint.copy(alpha = 0.35f), shape))

// ── Working ───────────────────────────────────────────────────────────────────

@Composable
private fun WorkingContent(title: String, model: NewDeckModel) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(Spacing.lg),
        verticalArrangement = Arrangement.spacedBy(Spacing.md),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
        ) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = CueColors.prompt)
            // An empty title falls back to the generic creating-deck string.
            Text(
                text = title.ifEmpty { stringResource(R.string.author_creating_deck) },
                color = CueColors.ivory,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Text(stringResource(R.string.author_building_deck), color = CueColors.dim, fontSize = 13.sp)
        // Weight 1 gives the log all the height left after the header rows, so the log scrolls
        // inside that space while the page itself stays still.
        AuthorProgressLog(
            lines = model.stream.lines,
            modifier = Modifier.weight(1f),
        )
    }
}

// ── Done ──────────────────────────────────────────────────────────────────────

@Composable
private fun DoneContent(onFinished: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(Spacing.xl),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Spacing.md, Alignment.CenterVertically),
    ) {
        CheckCircleIcon(48.dp, CueColors.okGreen)
        Text(
            stringResource(R.string.author_deck_created),
            color = CueColors.ivory,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold
        )
        Text(
            stringResource(R.string.author_deck_ready),
            color = CueColors.dim,
            fontSize = 14.sp
        )
        // onFinished is the screen's onSaved, so this button is the page's own way out, alongside
        // Cancel and system back.
        Button(
            onClick = onFinished,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = Spacing.sm),
            colors = ButtonDefaults.buttonColors(containerColor = CueColors.prompt, contentColor = CueColors.house),
            content = NewDeckViewParts.openDeckLabel,
        )
    }
}

// ── Failed ────────────────────────────────────────────────────────────────────

@Composable
private fun FailedContent(message: String, model: NewDeckModel, onClose: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(Spacing.xl),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Spacing.md, Alignment.CenterVertically),
    ) {
        TriangleAlertIcon(42.dp, CueColors.faint)
        Text(
            stringResource(R.string.author_create_failed),
            color = CueColors.ivory,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold
        )
        Text(message, color = CueColors.dim, fontSize = 14.sp)
        Row(
            horizontalArrangement = Arrangement.spacedBy(Spacing.md),
            verticalAlignment = Alignment.Top,
        ) {
            // Try again hands control back to the model through backToCompose instead of closing
            // the screen.
            Button(
                onClick = { model.backToCompose() },
                colors = ButtonDefaults.buttonColors(
                    containerColor = CueColors.prompt,
                    contentColor = CueColors.house
                ),
            ) {
                Text(stringResource(R.string.common_try_again))
            }
            // Close calls onClose directly, without the teardown that Cancel runs first, so
            // teardown here comes from the disposal effect.
            OutlinedButton(onClick = onClose, content = NewDeckViewParts.closeLabel)
        }
    }
}
