/*
 * A thin wrapper that forwards surface setup, bitmap drawing and surface release to native
 * functions in the display library. The library loads once, when the class is first used. The
 * public methods drop the native return values.
 */
package m.mifan.mjpegplayer

import android.graphics.Bitmap
import android.view.Surface

class Display {
    fun setSurface(surface: Surface) {
        setSurfaceFromJNI(surface)
    }

    fun drawBitmap(bitmap: Bitmap) {
        drawBitmapFromJNI(bitmap)
    }

    fun releaseSursace() {
        releaseSurfaceFromJNI()
    }

    private external fun setSurfaceFromJNI(surface: Surface): Boolean

    private external fun drawBitmapFromJNI(bitmap: Bitmap): Int

    private external fun releaseSurfaceFromJNI()

    companion object {
        // load libdisplay JNI library
        init {
            // Throws UnsatisfiedLinkError if the library cannot be found.
            System.loadLibrary("display")
        }
    }
}
