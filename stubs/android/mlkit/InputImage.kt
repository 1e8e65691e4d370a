// Stand-in for ML Kit's InputImage (see BarcodeScanning.kt beside it): holds the luminance (Y) plane of a camera image.
package com.google.mlkit.vision.common

import android.media.Image

class InputImage private constructor(
    val luminance: ByteArray,
    val rowStride: Int,
    val width: Int,
    val height: Int,
    val rotationDegrees: Int,
) {
    companion object {
        fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage {
            val y = image.planes[0]
            val buf = y.buffer.duplicate()
            val bytes = ByteArray(buf.remaining()).also { buf.get(it) }
            return InputImage(bytes, y.rowStride, image.width, image.height, rotationDegrees)
        }
    }
}
