package com.bellavan.cue.ui.viewer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil3.compose.AsyncImage
import com.bellavan.cue.ui.theme.CueColors
import okhttp3.HttpUrl

/**
 * The thumbnail backdrop of a deck: the deck's own thumbnail URL if it has one (resolved against
 * the app origin), drawn over a plain `house_0d7` fill.
 */
@Composable
fun DeckThumbUnderlay(thumbUrl: String?, appOrigin: HttpUrl, modifier: Modifier = Modifier) {
    // Keyed on both inputs, so the URL is resolved again only when the thumbnail or origin
    // changes.
    val url = remember(thumbUrl, appOrigin) {
        // An empty or unresolvable thumbnail URL gives null, since HttpUrl.resolve returns null
        // when it cannot build a URL, so only the plain fill is drawn.
        thumbUrl?.takeIf { it.isNotEmpty() }?.let { appOrigin.resolve(it) }
    }
    Box(
        modifier.fillMaxSize().background(CueColors.house_0d7),
        contentAlignment = Alignment.Center,
    ) {
        if (url != null) {
            // Fit keeps the whole thumbnail visible and lets the fill show around it.
            AsyncImage(
                model = url.toString(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        }
    }
}
