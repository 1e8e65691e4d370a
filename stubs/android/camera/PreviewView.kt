// Stand-in for CameraX's PreviewView (see CameraX.kt beside it): shows the frames the Preview hands it.
package androidx.camera.view

import android.content.Context
import android.widget.ImageView
import androidx.camera.core.Preview

class PreviewView(context: Context) : ImageView(context) {
    init { scaleType = ScaleType.CENTER_CROP }

    val surfaceProvider: Preview.SurfaceProvider = Preview.SurfaceProvider { picture -> setImageBitmap(picture) }
}
