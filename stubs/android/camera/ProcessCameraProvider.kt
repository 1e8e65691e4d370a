// Stand-in for CameraX's ProcessCameraProvider (see CameraX.kt beside it): binds use cases to a lifecycle and, while
// that lifecycle is started, takes a frame of the filmed file every 100 ms on a background thread for them.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraFrame
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.concurrent.futures.ResolvableFuture
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CopyOnWriteArrayList

class ProcessCameraProvider private constructor() {
    private class Binding(val owner: LifecycleOwner, val observer: LifecycleEventObserver, val useCases: List<UseCase>)

    private val bindings = CopyOnWriteArrayList<Binding>()
    @Volatile private var shutter: Thread? = null

    /**
     * The selector is ignored and nothing is returned; CameraX picks the lens from the selector
     * and returns the bound Camera.
     */
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase) {
        val observer = LifecycleEventObserver { _, _ -> updateShutter() }
        bindings += Binding(owner, observer, useCases.toList())
        owner.lifecycle.addObserver(observer)
        updateShutter()
    }

    fun unbindAll() {
        bindings.forEach { it.owner.lifecycle.removeObserver(it.observer) }
        bindings.clear()
        updateShutter()
    }

    private fun active(): List<UseCase> =
        bindings.filter { it.owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) }.flatMap { it.useCases }

    @Synchronized
    private fun updateShutter() {
        val running = active().isNotEmpty()
        if (running && shutter == null) {
            shutter = Thread({
                while (shutter === Thread.currentThread()) {
                    CameraFrame.current()?.let { frame -> active().forEach { it.deliver(frame) } }
                    try { Thread.sleep(100) } catch (_: InterruptedException) { break }
                }
            }, "camera-stand-in").apply { isDaemon = true }
            shutter!!.start()
        } else if (!running) {
            shutter?.interrupt()
            shutter = null
        }
    }

    companion object {
        private val instance by lazy { ProcessCameraProvider() }

        /**
         * The future is resolved at once with one shared provider, whereas CameraX completes it
         * only after camera initialization.
         */
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            ResolvableFuture.create<ProcessCameraProvider>().apply { set(instance) }
    }
}
