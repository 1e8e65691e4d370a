/*
 * Shows a modal bottom sheet that lists slides, filters them with a search field and jumps to one
 * when a row is tapped or a typed entry is submitted. SlideSheet keeps the query in saveable state
 * and filters rows through SlideNav.filterRows. It opens the list scrolled near the current slide.
 * In Presenter mode it drops the start-over row and inserts a reserve heading before the first
 * hidden slide. Each row is drawn by SlideSheetRow, which adds a SlideRowThumb when a thumbnail
 * plan is given; that thumbnail waits until its box has been positioned on screen, then loads
 * through the shared slideThumbs loader and reports failures back to it.
 */
package com.bellavan.cue.ui.viewer

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import coil3.network.HttpException
import coil3.request.ImageRequest
import com.bellavan.cue.R
import com.bellavan.cue.ui.LocalAppGraph
import com.bellavan.cue.ui.present.SlideThumbPlan
import com.bellavan.cue.ui.present.SlideThumbs
import com.bellavan.cue.ui.theme.CueColors
import com.bellavan.cue.ui.theme.Spacing

/**
 * Longest query kept: onValueChange truncates anything longer, pasted text included, to this many
 * characters.
 */
private const val MAX_QUERY = 80

/**
 * Taps and typed jumps both call onJump with a row's index value, not its list position; closing
 * is left to onDismiss. numbering, count and hidden are used only by SlideNav.parseJump to turn
 * typed text into an index.
 */
@Composable
fun SlideSheet(
    rows: List<SlideRow>,
    numbering: SlideNumbering,
    count: Int,
    hidden: List<Boolean>,
    currentIndex: Int,
    onJump: (Int) -> Unit,
    onDismiss: () -> Unit,
    mode: SlideSheetMode = SlideSheetMode.Reader,
    onStartOver: () -> Unit = {},
    thumbs: SlideThumbPlan? = null,
) {
    // rememberSaveable keeps the typed query across configuration changes, and filtered is
    // recomputed only when rows or query change.
    var query by rememberSaveable { mutableStateOf("") }
    val filtered = remember(rows, query) { SlideNav.filterRows(rows, query) }
    val presenter = mode == SlideSheetMode.Presenter
    // Position of the first hidden row in the full list, or null in Reader mode or when no row is
    // hidden; it is used only for the initial scroll, while reserveAtFiltered places the heading
    // within the rows actually shown.
    val reserveAt = if (presenter) rows.indexOfFirst { it.hidden }.takeIf { it >= 0 } else null
    val reserveAtFiltered = if (presenter) filtered.indexOfFirst { it.hidden }.takeIf { it >= 0 } else null
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false)
    val currentDataPos = rows.indexOfFirst { it.index == currentIndex }
    // The reserve heading is an extra lazy item, so rows at or after it sit one position later;
    // for example, current at data position 5 with the heading at 3 gives lazy position 6. If
    // currentIndex matches no row, the position stays -1.
    val currentLazyPos = if (reserveAt != null && currentDataPos >= reserveAt) currentDataPos + 1 else currentDataPos
    // Starts two items above the current row so it opens as the third visible item: lazy position
    // 6 gives first item 4, and anything below 2, including -1, clamps to 0. rememberLazyListState
    // reads these values only when the state is first created.
    val initialFirst = maxOf(0, currentLazyPos - 2)
    val lazyState = rememberLazyListState(initialFirst, 0)

    // The sheet uses the same house color as non-current rows, so only the current row shows a
    // tinted background.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = CueColors.house) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = Spacing.lg),
        ) {
            // Search field: quiet stage fill with a hairline border.
            val fieldA11y = stringResource(R.string.viewer_sheet_field_a11y)
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(CueColors.stage)
                    .border(0.5.dp, CueColors.faint.copy(alpha = 0.35f), RoundedCornerShape(12.dp))
                    .padding(horizontal = Spacing.md, vertical = Spacing.sm),
                contentAlignment = Alignment.CenterStart,
            ) {
                // Placeholder drawn under the field while the query is empty.
                if (query.isEmpty()) {
                    Text(stringResource(R.string.viewer_sheet_placeholder), color = CueColors.faint, fontSize = 15.sp)
                }
                // The field draws no placeholder of its own; the Text stacked before it in the
                // same Box shows only while query is empty. When parseJump returns null,
                // submitting does nothing and the sheet stays open.
                BasicTextField(
                    value = query,
                    onValueChange = { query = it.take(MAX_QUERY) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .semantics(mergeDescendants = false) { contentDescription = fieldA11y },
                    // Done and Go both jump to the typed slide.
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
                    keyboardActions = KeyboardActions(
                        onDone = { SlideNav.parseJump(query, numbering, count, hidden)?.let { onJump(it) } },
                        onGo = { SlideNav.parseJump(query, numbering, count, hidden)?.let { onJump(it) } },
                    ),
                    singleLine = true,
                    textStyle = TextStyle(color = CueColors.ivory, fontSize = 15.sp),
                    cursorBrush = SolidColor(CueColors.prompt),
                )
            }

            Spacer(Modifier.height(Spacing.sm))

            // The start-over row appears only in Reader mode.
            if (!presenter) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .clickable(onClick = onStartOver)
                        .padding(horizontal = Spacing.sm),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Text("↺", color = CueColors.prompt, fontSize = 16.sp)
                    Spacer(Modifier.width(Spacing.md))
                    Text(
                        stringResource(R.string.viewer_sheet_start_over),
                        color = CueColors.prompt,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }

            // The count shows only for a non-blank query, so a whitespace-only query hides the
            // placeholder but shows no count.
            if (query.isNotBlank()) {
                Text(
                    pluralStringResource(R.plurals.viewer_sheet_match_count, filtered.size, filtered.size),
                    color = CueColors.dim,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(vertical = Spacing.xs),
                )
            }

            // weight(1f) gives the list the height left under the field and header rows, so it
            // scrolls inside the sheet.
            LazyColumn(
                state = lazyState,
                modifier = Modifier.fillMaxWidth().weight(1f),
                contentPadding = PaddingValues(bottom = Spacing.lg),
            ) {
                // LazyColumn needs unique keys: rows are keyed by their index and the heading by
                // the string "reserve", so row indices must not repeat within filtered.
                // reserveAtFiltered is null in Reader mode or when no match is hidden, so no
                // heading is added then.
                filtered.forEachIndexed { pos, row ->
                    // Divider before the first hidden (reserve) slide.
                    if (pos == reserveAtFiltered) item(key = "reserve", content = SlideSheetParts.reserveHeading)
                    item(key = row.index) {
                        val current = row.index == currentIndex
                        SlideSheetRow(row = row, current = current, onClick = { onJump(row.index) }, plan = thumbs)
                    }
                }
            }
        }
    }
}

/**
 * Lays out number, optional thumbnail, title and hidden mark in one clickable row. The current row
 * gets the prompt color, a tinted background and a semibold title, and hidden rows are drawn at
 * half opacity.
 */
@Composable
private fun SlideSheetRow(row: SlideRow, current: Boolean, onClick: () -> Unit, plan: SlideThumbPlan?) {
    val color = if (current) CueColors.prompt else CueColors.ivory
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(if (current) CueColors.prompt.copy(alpha = 0.12f) else CueColors.house)
            .clickable(onClick = onClick)
            .padding(horizontal = Spacing.sm)
            .alpha(if (row.hidden) 0.5f else 1f),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.md),
    ) {
        // A fixed 44dp monospace number column keeps titles aligned from row to row.
        Text(row.number.toString(), color = if (current) CueColors.prompt else CueColors.dim, fontSize = 14.sp, fontFamily = FontFamily.Monospace, modifier = Modifier.width(44.dp))
        // The row's index, not its displayed number, selects the thumbnail.
        if (plan != null) SlideRowThumb(plan, row.index)
        // weight(1f) gives the title the leftover width on one ellipsized line, so the trailing
        // hidden mark stays visible.
        Text(
            row.title,
            color = color,
            fontSize = 15.sp,
            fontWeight = if (current) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            modifier = Modifier.weight(1f),
        )
        if (row.hidden) {
            // Hidden-slide mark, announced through its own content description.
            val hiddenA11y = stringResource(R.string.viewer_sheet_hidden_a11y)
            Text("⌀", color = CueColors.dim, fontSize = 15.sp, modifier = Modifier.semantics(mergeDescendants = false) { contentDescription = hiddenA11y })
        }
    }
}

// Decorative thumbnail; it has no content description.
@Composable
private fun SlideRowThumb(plan: SlideThumbPlan, displayIndex: Int) {
    val graph = LocalAppGraph.current
    val ctx = LocalContext.current
    val thumbs = graph.slideThumbs
    // keyFor may return null, in which case the box stays an empty placeholder; the key is
    // recomputed only when plan or displayIndex change.
    val key = remember(plan, displayIndex) { plan.keyFor(displayIndex) }

    // Only load the thumbnail once the row has been on screen.
    val view = LocalView.current
    val rootView = view.rootView
    // Keyed by the thumbnail key, so a row that gets a different key starts unseen again.
    val onScreen = remember(key) { mutableStateOf(false) }
    Box(
        modifier = Modifier
            .size(width = 64.dp, height = 36.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(CueColors.stage)
            .onGloballyPositioned { coords ->
                // Latches to true once the row has been seen.
                if (!onScreen.value) {
                    // The box's top and bottom in window coordinates are checked against the root
                    // view height by SlideThumbs.isOnScreen. Once the flag is true it is not
                    // checked again, so the image stays composed after the row scrolls away.
                    val top = coords.positionInWindow().y
                    onScreen.value = SlideThumbs.isOnScreen(top, top + coords.size.height, rootView.height)
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // Load only when visible, keyed and not a known miss.
        if (onScreen.value && key != null && !thumbs.misses.isMissing(key)) {
            // Key the memory and disk cache by the same stable id.
            val request = remember(key) {
                // The URL comes from resolving plan.path(key) against the app origin; if resolve
                // returns null, the request data is null. remember(key) builds it once per key, so
                // recomposition reuses the same request.
                ImageRequest.Builder(ctx)
                    .data(graph.appConfig.appOrigin.resolve(plan.path(key))?.toString())
                    .memoryCacheKey(key.cacheKey)
                    .diskCacheKey(key.cacheKey)
                    .build()
            }
            // Crop fills the 64 by 36 box. On error, the key and the HTTP status code go to
            // thumbs.failed, with a null code when the failure is not an HttpException.
            AsyncImage(
                model = request,
                imageLoader = thumbs.loader,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                onError = { state ->
                    val code = (state.result.throwable as? HttpException)?.response?.code
                    thumbs.failed(key, code)
                },
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}
