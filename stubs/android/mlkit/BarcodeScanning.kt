// Stand-in for ML Kit barcode scanning (com.google.mlkit.vision.barcode / common), whose detector is native code and
// cannot run under Robolectric. Only the classes and members CueScannerView calls are here. process() reads the
// luminance plane of the InputImage and decodes QR codes with zxing on a background thread; it answers with a real
// Play services Task, completed on the main thread as ML Kit's are.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.Closeable
import java.util.concurrent.Executors

class BarcodeScannerOptions private constructor(val formats: Int) {
    class Builder {
        private var formats = Barcode.FORMAT_ALL_FORMATS
        fun setBarcodeFormats(format: Int, vararg moreFormats: Int): Builder =
            apply { formats = moreFormats.fold(format) { acc, f -> acc or f } }
        fun build() = BarcodeScannerOptions(formats)
    }
}

interface BarcodeScanner : Closeable {
    fun process(image: InputImage): Task<List<Barcode>>
}

object BarcodeScanning {
    private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "barcode-stand-in").apply { isDaemon = true } }
    private val main = android.os.Handler(android.os.Looper.getMainLooper())

    fun getClient(options: BarcodeScannerOptions): BarcodeScanner = object : BarcodeScanner {
        override fun process(image: InputImage): Task<List<Barcode>> {
            val source = TaskCompletionSource<List<Barcode>>()
            worker.execute {
                val found = runCatching { decode(image, options) }
                main.post { found.fold(source::setResult) { source.setException(it as? Exception ?: RuntimeException(it)) } }
            }
            return source.task
        }

        override fun close() = Unit
    }

    private fun decode(image: InputImage, options: BarcodeScannerOptions): List<Barcode> {
        if (options.formats and (Barcode.FORMAT_QR_CODE or Barcode.FORMAT_ALL_FORMATS) == 0) return emptyList()
        val lum = PlanarYUVLuminanceSource(image.luminance, image.rowStride, image.height, 0, 0, image.width, image.height, false)
        return try {
            val result = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(lum)), mapOf(DecodeHintType.TRY_HARDER to true))
            listOf(Barcode(result.text, Barcode.FORMAT_QR_CODE))
        } catch (_: NotFoundException) {
            emptyList()
        } catch (_: com.google.zxing.ReaderException) {
            emptyList()
        }
    }
}
