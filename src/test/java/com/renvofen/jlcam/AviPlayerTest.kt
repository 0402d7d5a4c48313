/*
 * Drives AviPlayerActivity on a file written to the cache dir and opened from a plain Robolectric
 * activity, as the albums do. open sets the shared player field; view, texts and buttons read its
 * controls. Each check follows an idleFor, so the app's clock moves playback forward. The clips
 * are 12 JPEG frames at 250_000 µs each.
 */
package com.renvofen.jlcam

import android.app.Activity
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.renvofen.jlcam.player.ijk.AviPlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.camera.FakeCameraData
import java.io.File

/** AviPlayerActivity.open plays a file in AVIPlayerFragment over the ijkplayer stand-in. */
@RunWith(RobolectricTestRunner::class)
class AviPlayerTest {

    private lateinit var player: AviPlayerActivity

    @Test
    fun playsPausesSeeksAndResetsAtTheEnd() {
        // 12 frames × 250_000 µs = 3_000_000 µs = 3 s, so the duration text reads 00:03.
        open(FakeCameraData.avi(320, 240, List(12) { FakeCameraData.jpeg(320, 240, "#$it", 1) }, 250_000)) // 3 s
        TestHost.idleFor(1500)
        // The controls show only after the control area is tapped; after 1.5 s of play the
        // position reads 00:01, and the pause button shows while playing.
        view(R.id.playControllerAreaView).performClick()
        TestHost.idleFor(10)
        assertEquals(listOf("00:01", "00:03"), texts())
        assertEquals(listOf(View.VISIBLE, View.GONE), buttons())

        // While paused, another second of clock leaves the position at 00:01 and swaps pause for
        // play.
        view(R.id.pauseButton).performClick()
        TestHost.idleFor(1000)
        assertEquals(listOf("00:01", "00:03"), texts())
        assertEquals(listOf(View.GONE, View.VISIBLE), buttons())
        view(R.id.playButton).performClick()
        TestHost.idleFor(1000)
        // While playing, the controls have hidden themselves again after a second, so the area is
        // tapped once more before the text is read.
        assertEquals(View.GONE, view(R.id.seekBar).visibility)
        view(R.id.playControllerAreaView).performClick()
        TestHost.idleFor(10)
        assertEquals("00:02", texts()[0])

        // Back to 10 % (0.3 s): the end comes 2.7 s later, not 0.5 s.
        val seekBar = view(R.id.seekBar) as SeekBar
        // The listener is called by hand in the order a drag produces: start tracking, the new
        // progress marked fromUser, then stop tracking.
        shadowOf(seekBar).onSeekBarChangeListener.run {
            onStartTrackingTouch(seekBar)
            seekBar.progress = 10
            onProgressChanged(seekBar, 10, true)
            onStopTrackingTouch(seekBar)
        }
        TestHost.idleFor(10)
        assertEquals("00:00", texts()[0])
        // 2.5 s after the seek, 0.2 s of the remaining 2.7 s is still left, so pause still shows;
        // the next 300 ms passes the end.
        TestHost.idleFor(2500)
        assertEquals(listOf(View.VISIBLE, View.GONE), buttons())
        TestHost.idleFor(300)
        // At the end the player resets: position 00:00, progress 0, the seek bar visible, and play
        // shown instead of pause.
        assertEquals(listOf("00:00", "00:03"), texts())
        assertEquals(0, seekBar.progress)
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE), listOf(seekBar.visibility) + buttons().reversed())
    }

    /** Landscape, the picture keeps 16:9; a view back from the back stack plays the file again. */
    @Test
    @Config(qualifiers = "w800dp-h400dp")
    fun landscapeSurfaceKeeps16by9AndAViewBackFromTheBackStackPlays() {
        open(FakeCameraData.avi(320, 240, List(12) { FakeCameraData.jpeg(320, 240, "#$it", 1) }, 250_000)) // 3 s
        TestHost.idleFor(10)
        val surface = view(R.id.surfaceView)
        // With the w800dp-h400dp qualifier, the measured width must equal the height × 16/9,
        // truncated to an int.
        assertEquals((surface.measuredHeight * (16f / 9f)).toInt(), surface.measuredWidth)

        // Swapping the host view's fragment onto the back stack and popping it recreates the
        // player's view, which must start the same file again.
        player.supportFragmentManager.beginTransaction().replace(R.id.playerHostView, Fragment()).addToBackStack(null).commit()
        TestHost.idleFor(10)
        player.supportFragmentManager.popBackStack()
        TestHost.idleFor(1500)
        view(R.id.playControllerAreaView).performClick()
        TestHost.idleFor(10)
        assertEquals(listOf("00:01", "00:03"), texts())
        assertEquals(listOf(View.VISIBLE, View.GONE), buttons())
    }

    @Test
    fun unreadableFileShowsTheErrorToast() {
        // Bytes that are no AVI at all.
        open("not a video".toByteArray())
        TestHost.idleFor(10)
        assertEquals(player.getString(R.string.play_error), ShadowToast.getTextOfLatestToast())
    }

    /** Writes [bytes] to a file and opens the player on it from an activity, as the albums do. */
    private fun open(bytes: ByteArray) {
        val file = File(TestHost.app.cacheDir, "clip.avi").apply { writeBytes(bytes) }
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        AviPlayerActivity.open(from, file.path)
        player = TestHost.follow(from, AviPlayerActivity::class.java).get()
    }

    /**
     * requireViewById throws when the id is missing, so a control absent from the layout fails the
     * test at once.
     */
    private fun view(id: Int) = player.requireViewById<View>(id)

    /** Position and duration texts. */
    private fun texts() = listOf(R.id.positionTextView, R.id.durationTextView).map { (view(it) as TextView).text.toString() }

    /** Visibility of the pause and play buttons. */
    private fun buttons() = listOf(R.id.pauseButton, R.id.playButton).map { view(it).visibility }
}
