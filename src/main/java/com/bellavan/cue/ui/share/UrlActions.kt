/*
 * Builds styled text and buttons for a confirmation dialog in the app's palette, and helpers that
 * send a URL to another app, copy it to the clipboard, or shorten it for display.
 */
package com.bellavan.cue.ui.share

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.bellavan.cue.R
import com.bellavan.cue.ui.theme.CueColors

@Composable
private fun ConfirmDialogTitle(text: String) {
    Text(text = text, color = CueColors.ivory, fontWeight = FontWeight.SemiBold)
}

@Composable
private fun ConfirmDialogBody(text: String) {
    Text(text = text, color = CueColors.dim, fontSize = 14.sp)
}

@Composable
private fun ConfirmDialogConfirmButton(text: String, onClick: () -> Unit) {
    TextButton(onClick = onClick) { Text(text = text, color = CueColors.tally) }
}

// Dismiss button with fixed content.
@Composable
private fun ConfirmDialogSecondaryButton(onClick: () -> Unit) {
    TextButton(onClick = onClick) { Text(text = "Cancel", color = CueColors.tally) }
}

internal fun shareUrl(context: Context, url: String) {
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, url)
    }
    // The chooser shows the system app picker, and the null title leaves its heading to the
    // system.
    context.startActivity(Intent.createChooser(send, null))
}

internal fun copyUrl(context: Context, url: String) {
    // A failed cast gives null, so the copy is skipped without error.
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        ?: return
    clipboard.setPrimaryClip(
        ClipData.newPlainText(context.getString(R.string.share_view_link), url),
    )
}

// Keeps the start and end of the text, joined by an ellipsis, within max characters.
fun truncateMiddle(text: String, max: Int = 64): String {
    if (text.length <= max) return text
    // One character is kept for the ellipsis, and any odd leftover goes to the tail: max 64 gives
    // half 31, so 31 leading chars, "…", and 32 trailing chars make 64.
    val half = (max - 1) / 2
    return text.take(half) + "…" + text.takeLast(max - 1 - half)
}
