// Stand-in for CameraX (androidx.camera.core / lifecycle / view), which needs a camera device and cannot run under
// Robolectric. Only the classes and members CueScannerView calls are here. The "camera" films one image file: the
// path the system property `cue.camera.frame` names (a PNG or JPEG, read with javax.imageio). While the bound
// lifecycle is started, a frame of that file is taken every 100 ms (re-read when the file or the setting changes):
// its luminance goes to the ImageAnalysis analyzer as a YUV_420_888-style Y plane (dropped while the previous frame
// is still open, as STRATEGY_KEEP_ONLY_LATEST does), and its picture to the PreviewView.
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import android.os.Handler
import android.os.Looper
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import javax.imageio.ImageIO

@RequiresOptIn
@Retention(AnnotationRetention.BINARY)
annotation class ExperimentalGetImage

class CameraSelector private constructor(val lensFacing: Int) {
    companion object {
        const val LENS_FACING_BACK = 1
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector(LENS_FACING_BACK)
    }
}

/** What a bound camera feeds. */
abstract class UseCase {
    internal abstract fun deliver(frame: CameraFrame)
}

class Preview private constructor() : UseCase() {
    fun interface SurfaceProvider {
        fun onFrame(picture: Bitmap)
    }

    private var provider: SurfaceProvider? = null

    fun setSurfaceProvider(provider: SurfaceProvider?) { this.provider = provider }

    override fun deliver(frame: CameraFrame) {
        val p = provider ?: return
        val picture = frame.picture()
        main.post { p.onFrame(picture) }
    }

    class Builder {
        fun build(): Preview = Preview()
    }

    private companion object { val main = Handler(Looper.getMainLooper()) }
}

interface ImageInfo {
    val rotationDegrees: Int
}

interface ImageProxy : AutoCloseable {
    @ExperimentalGetImage
    val image: Image?
    val imageInfo: ImageInfo
    val width: Int
    val height: Int
    override fun close()
}

class ImageAnalysis private constructor(private val strategy: Int) : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    private var executor: Executor? = null
    private var analyzer: Analyzer? = null
    private val open = AtomicBoolean(false)

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    fun clearAnalyzer() { analyzer = null }

    override fun deliver(frame: CameraFrame) {
        val a = analyzer ?: return
        val e = executor ?: return
        if (strategy == STRATEGY_KEEP_ONLY_LATEST && !open.compareAndSet(false, true)) return
        val proxy = FrameProxy(frame) { open.set(false) }
        e.execute { a.analyze(proxy) }
    }

    class Builder {
        private var strategy = STRATEGY_KEEP_ONLY_LATEST
        fun setBackpressureStrategy(strategy: Int): Builder = apply { this.strategy = strategy }
        fun build(): ImageAnalysis = ImageAnalysis(strategy)
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
        const val STRATEGY_BLOCK_PRODUCER = 1
    }
}

/** One frame of the filmed file: ARGB pixels and their luminance. */
class CameraFrame(val width: Int, val height: Int, private val argb: IntArray, val timestamp: Long) {
    val luminance: ByteArray = ByteArray(width * height) { i ->
        val c = argb[i]
        ((((c shr 16) and 0xff) * 299 + ((c shr 8) and 0xff) * 587 + (c and 0xff) * 114) / 1000).toByte()
    }

    fun picture(): Bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888)

    companion object {
        /** The system property naming the image file the camera films. */
        const val FRAME_PROPERTY = "cue.camera.frame"

        private var cached: Pair<String, Long>? = null
        private var cachedFrame: CameraFrame? = null

        /** The current frame of the file the setting names, or null while it names none that reads. */
        @Synchronized
        fun current(): CameraFrame? {
            val file = System.getProperty(FRAME_PROPERTY)?.takeIf { it.isNotEmpty() }?.let(::File) ?: return null
            if (!file.isFile) return null
            val stamp = file.path to file.lastModified()
            if (stamp != cached) {
                val img = runCatching { ImageIO.read(file) }.getOrNull() ?: return null
                val px = img.getRGB(0, 0, img.width, img.height, null, 0, img.width)
                cachedFrame = CameraFrame(img.width, img.height, px, System.nanoTime())
                cached = stamp
            }
            return cachedFrame
        }
    }
}

/** The frame as an [Image] with one plane, the Y (luminance) plane of a YUV_420_888 image. */
internal class FrameImage(private val frame: CameraFrame) : Image() {
    private val plane = object : Plane() {
        override fun getRowStride() = frame.width
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(frame.luminance).asReadOnlyBuffer()
    }
    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getWidth() = frame.width
    override fun getHeight() = frame.height
    override fun getTimestamp() = frame.timestamp
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes(): Array<Plane> = arrayOf(plane)
    override fun getCropRect() = Rect(0, 0, frame.width, frame.height)
    override fun close() = Unit
}

private class FrameProxy(frame: CameraFrame, private val onClose: () -> Unit) : ImageProxy {
    private val closed = AtomicBoolean(false)
    @ExperimentalGetImage
    override val image: Image = FrameImage(frame)
    override val imageInfo = object : ImageInfo { override val rotationDegrees = 0 }
    override val width = frame.width
    override val height = frame.height
    override fun close() { if (closed.compareAndSet(false, true)) onClose() }
}
