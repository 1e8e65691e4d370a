/*
 * Shows a full-height bottom sheet that turns the join URL into a QR image, with the link as text
 * and a share action. The URL is turned into a string once, and that same string feeds the QR
 * encoder, the visible text and the share intent, so all three show the same link. The encoded
 * bitmap arrives through produceState: while it is null, the tile shows a spinner on the stage
 * colour, and once it is set the tile turns white and shows the image. Closing the sheet is left
 * to the caller through onDismiss.
 */
package com.bellavan.cue.ui.present

import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavan.cue.R
import com.bellavan.cue.ui.clickableNoRipple
import com.bellavan.cue.ui.theme.cardSurface
import com.bellavan.cue.ui.theme.CueColors
import com.bellavan.cue.ui.theme.Spacing
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl

/**
 * The QR code of the audience join link (see [JoinQrCode]). The code renders on a solid white
 * tile so a scanner reads it even on the dark house theme. Beneath it the same link as text, with
 * a Share button.
 */
@Composable
fun JoinQrSheet(url: HttpUrl, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // skipPartiallyExpanded makes the sheet open straight to full height instead of stopping at a
    // half-expanded position first.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Keyed on url, so toString runs again only when a different url is passed in; the resulting
    // string is also the key that restarts the encode below.
    val link = remember(url) { url.toString() }
    // The encode runs off the main thread.
    val code by produceState<ImageBitmap?>(initialValue = null, link) {
        // A null result from render leaves value null, so the tile stays in its loading look. When
        // link changes, the previous producer is cancelled and a new one starts; the old bitmap
        // stays on screen until the new one is assigned.
        value = withContext(Dispatchers.Default) { JoinQrCode.render(link)?.asImageBitmap() }
    }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = CueColors.house) {
        // The column scrolls because the square tile, up to 320dp wide, plus three text blocks and
        // the button can be taller than a short or landscape screen.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(Spacing.lg),
            verticalArrangement = Arrangement.spacedBy(Spacing.lg),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                stringResource(R.string.present_join_qr_title),
                color = CueColors.ivory,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The QR on a solid white tile once rendered; the stage colour while it loads.
            Box(
                modifier = Modifier
                    .widthIn(max = 320.dp)
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(18.dp))
                    .background(if (code != null) Color.White else CueColors.stage)
                    .padding(Spacing.lg),
                contentAlignment = Alignment.Center,
            ) {
                // Copying the delegated state into a local val lets the else branch smart-cast it
                // to a non-null ImageBitmap.
                when (val bitmap = code) {
                    // Shown while the encode is still running, or for as long as render has
                    // produced nothing.
                    null -> CircularProgressIndicator(color = CueColors.prompt)
                    else -> Image(
                        bitmap = bitmap,
                        contentDescription = stringResource(R.string.present_join_qr_description),
                        modifier = Modifier.fillMaxWidth(),
                        contentScale = ContentScale.Fit,
                        // None = exact nearest pixels; the code is hard-edged and must stay sharp.
                        filterQuality = FilterQuality.None,
                    )
                }
            }
            // The scan instruction sits between the tile and the raw link text.
            Text(
                stringResource(R.string.present_join_qr_scan),
                color = CueColors.ivory,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The same join link as text, for when scanning isn't convenient.
            Text(
                link,
                color = CueColors.dim,
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace,
                textAlign = TextAlign.Center,
            )
            // Share fallback: hands the link to the system share sheet.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .cardSurface(12.dp)
                    .clickableNoRipple {
                        // ACTION_SEND with a text/plain type and EXTRA_TEXT is the standard way to
                        // offer plain text to any app that accepts it.
                        val send = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_TEXT, link)
                        }
                        // Wrapping the intent in createChooser, here with no title, shows the app
                        // picker every time rather than reusing a remembered default target.
                        context.startActivity(Intent.createChooser(send, null))
                    }
                    .padding(vertical = Spacing.md),
                contentAlignment = Alignment.Center,
            ) {
                // The label reuses the string resource of the present menu's share-audience-link
                // entry, so both places read the same.
                Text(
                    stringResource(R.string.present_menu_share_audience_link),
                    color = CueColors.prompt,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
