/*
 * Drives two developer screens under Robolectric in one test. UITestActivity's first button opens
 * the time dialog, which its done button closes, and its second button opens the date dialog,
 * whose text must be today's date. The test then writes a ten-frame AVI with FakeCameraData,
 * starts Main3Activity on that path and fires the surface callbacks by hand. It reads the
 * activity's private IjkMediaPlayer by reflection to check the holder, source, duration and
 * playback, and that the player stops when the screen is destroyed.
 */
package com.renvofen.jlcam

import android.view.SurfaceView
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import com.renvofen.jlcam.ui.camera.settings.sub.DatePreferencesDialog
import com.renvofen.jlcam.ui.camera.settings.sub.TimePreferencesDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.camera.FakeCameraData
import tv.danmaku.ijk.media.player.IjkMediaPlayer
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/** The developer screens UITestActivity (time and date dialogs) and Main3Activity (plays a path). */
@RunWith(RobolectricTestRunner::class)
class DeveloperScreensTest {

    @Test
    fun timeAndDateDialogsThenMain3PlaysThePathOnceItsSurfaceExists() {
        val ui = Robolectric.buildActivity(UITestActivity::class.java).setup().get()
        ui.requireViewById<Button>(R.id.button1).performClick()
        val time = ShadowDialog.getLatestDialog() as TimePreferencesDialog
        assertTrue(time.isShowing)
        time.requireViewById<ImageButton>(R.id.doneButton).performClick()
        assertFalse(time.isShowing)

        ui.requireViewById<Button>(R.id.button2).performClick()
        val date = ShadowDialog.getLatestDialog() as DatePreferencesDialog
        // The expected text is built from the current time with the same pattern, so the dialog
        // must open on today's date.
        assertEquals(SimpleDateFormat("yyyy.MM.dd").format(Date()), date.requireViewById<TextView>(R.id.dateTextView).text.toString())

        // 10 frames of 100 ms: a 1 s AVI
        val avi = File.createTempFile("main3", ".avi").apply { deleteOnExit() }
        // Ten 64x48 JPEG frames, each labelled with its index, at 100_000 per frame. The duration
        // asserted below is 1000 ms, so this value is in microseconds: 10 × 100 000 µs = 1 s.
        avi.writeBytes(FakeCameraData.avi(64, 48, List(10) { FakeCameraData.jpeg(64, 48, "$it", it) }, 100_000))
        Main3Activity.start(ui, avi.path)
        val screen = TestHost.follow(ui, Main3Activity::class.java)
        val main3 = screen.get()
        val holder = shadowOf(main3.requireViewById<SurfaceView>(R.id.surfaceView)).fakeSurfaceHolder
        // Robolectric's fake holder does not report a surface by itself, so every registered
        // callback is invoked here. The callbacks are copied to a list first so that a callback
        // changing the set does not disturb the loop.
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        // The player field is private, so it is read by reflection. The checks below rely on it
        // having been set up once the surface exists.
        val player = Main3Activity::class.java.getDeclaredField("ijkMediaPlayer").apply { isAccessible = true }.get(main3) as IjkMediaPlayer
        assertEquals(holder, IjkMediaPlayer::class.java.getDeclaredField("surfaceHolder").apply { isAccessible = true }.get(player))
        assertEquals(avi.path, player.dataSource)
        assertEquals(1000L, player.duration)
        assertTrue(player.isPlaying)
        val position = player.currentPosition
        TestHost.idleFor(400)
        // Idling 400 ms of simulated looper time must move the position by exactly 400, so
        // playback progress follows the test clock.
        assertEquals(position + 400, player.currentPosition)
        // Closing the screen releases its player.
        screen.pause().stop().destroy()
        assertFalse(player.isPlaying)
    }
}
