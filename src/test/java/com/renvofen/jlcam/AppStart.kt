/*
 * Runs the whole app under Robolectric with native graphics, so the window can be drawn into a
 * bitmap. FakeCamera starts first, the phone joins its Wi-Fi, MainActivity is launched, and the
 * screen is read only after the camera has logged a request. The camera is stopped in finally, so
 * a failed launch or wait still shuts it down.
 */
package com.renvofen.jlcam

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.camera.FakeCamera
import java.io.File

/**
 * The start command (README): the camera stand-in, the phone on its Wi-Fi, the app from its
 * launcher; prints what MainActivity shows and saves a screenshot of it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        val camera = FakeCamera()
        camera.start()
        try {
            TestHost.joinCameraWifi()
            val main = TestHost.launch().get()
            TestHost.joinCameraWifi()
            // Waits until FakeCamera has logged at least one request, with 5_000 as the limit;
            // reading the screen earlier could catch it before the app reached the camera.
            TestHost.waitFor("the camera's answer", 5_000) { camera.requests.isNotEmpty() }
            TestHost.idleFor(500)
            val screen = main.window.decorView
            println("Screen of ${main.javaClass.simpleName}:")
            printTexts(screen)
            val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            screen.draw(Canvas(bitmap))
            // The path is relative to the run's working directory; absoluteFile makes the printed
            // path point at the real file.
            val file = File("target/start-screen.png").absoluteFile
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: $file")
        } finally {
            camera.stop()
        }
    }

    private fun printTexts(view: View) {
        // A hidden view or one clipped fully off screen is skipped with its whole subtree, so only
        // visible texts print, depth first in child order.
        if (!view.isShown || !view.getGlobalVisibleRect(Rect())) return
        if (view is TextView && view.text.isNotEmpty()) println("  " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
