package com.bellavan.cue.ui.present

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/** Renders [text] as a QR code [Bitmap]. */
object JoinQrCode {
  // The quiet zone in modules, and the pixels each QR module occupies
  // (integer nearest-neighbour scaling).
  private const val QUIET_ZONE_MODULES = 1
  private const val MODULE_SCALE = 16

  /** Null if the payload can't be encoded. */
  fun render(text: String): Bitmap? = try {
    val hints = mapOf<EncodeHintType, Any>(
      // Moderate error correction.
      EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
      // The 1-module quiet zone a QR needs to scan.
      EncodeHintType.MARGIN to QUIET_ZONE_MODULES,
      EncodeHintType.CHARACTER_SET to "UTF-8",
    )
    // Asking for 1x1 returns the matrix at its natural size, one cell per module plus the quiet
    // zone, so the scaling below controls every pixel.
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 1, 1, hints)
    val width = matrix.width
    val height = matrix.height
    val scaledWidth = width * MODULE_SCALE
    // For example, a 21-module code plus a 1-module quiet zone on each side is 23 cells, which
    // gives 23 * 16 = 368 pixels square.
    val pixels = IntArray(scaledWidth * height * MODULE_SCALE)
    for (y in 0 until height) {
      for (x in 0 until width) {
        val color = if (matrix[x, y]) Color.BLACK else Color.WHITE
        for (dy in 0 until MODULE_SCALE) {
          // This is the start of the output row in the flat, row-major pixel array.
          val row = (y * MODULE_SCALE + dy) * scaledWidth
          for (dx in 0 until MODULE_SCALE) {
            pixels[row + x * MODULE_SCALE + dx] = color
          }
        }
      }
    }
    Bitmap.createBitmap(pixels, scaledWidth, height * MODULE_SCALE, Bitmap.Config.ARGB_8888)
  } catch (e: Exception) {
    null
  }
}
