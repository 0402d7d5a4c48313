/*
 * Runs two MJPEG players, MjpegPlayer and MJPEGPlayer, against FakeCamera's video stream. The
 * surface is a Surface subclass whose unlockCanvasAndPost records what was drawn, handed out by a
 * fake SurfaceHolder. Tests fire the holder callbacks by hand, then poll camera.streamClients and
 * the counters to see each player connect, render, stop, release and let go of a destroyed
 * surface. Further cases cover MjpegPlayer's state events on retry and failure, and
 * MjpegInputStream finding frames past long headers and stray bytes. The camera starts when each
 * test instance is built and stops after each test.
 */
package com.renvofen.jlcam

import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.view.Surface
import com.renvofen.jlcam.camera.WifiCamera
import m.mifan.mjpegplayer.mjpeg.DefaultInStreamDelegate
import m.mifan.mjpegplayer.mjpeg.InStreamDelegate
import m.mifan.mjpegplayer.mjpeg.MjpegInputStream
import m.mifan.mjpegplayer.mjpeg.MjpegPlayer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSurfaceView
import stubs.camera.FakeCamera
import stubs.camera.FakeCameraData
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/** MJPEGPlayer and MjpegPlayer play the camera stand-in's MJPEG stream onto a surface. */
@RunWith(RobolectricTestRunner::class)
class MjpegPlayersTest {

    /**
     * Starting at construction means every test finds the stream already served.
     */
    private val camera = FakeCamera().apply { start() }

    @After
    fun stopCamera() = camera.stop()

    @Test
    fun bothPlayersPlayTheStreamUntilStopped() {
        // Robolectric's default (legacy) graphics: lockCanvas gives one recording Canvas, each
        // bitmap drawn on it adds a line to its description.
        val drawn = AtomicInteger()
        val surface = object : Surface(SurfaceTexture(0)) {
            override fun unlockCanvasAndPost(canvas: Canvas) {
                // The count is stored, not added, because the shared recording canvas keeps every
                // bitmap drawn so far, so its Bitmap lines are already the running total.
                drawn.set(shadowOf(canvas).description.lines().count { it.startsWith("Bitmap") })
                super.unlockCanvasAndPost(canvas)
            }
        }
        // Both players register on this one holder, so each surfaceCreated call below reaches
        // both.
        val holder = object : ShadowSurfaceView.FakeSurfaceHolder() {
            override fun getSurface() = surface
        }
        val events = ArrayList<String>()
        val mjpeg = MjpegPlayer().apply {
            dataSource = WifiCamera.videoStreamUrl
            event = object : MjpegPlayer.Event {
                override fun onStateChange(state: Int) { events += "state $state" }
                override fun onSizeChange(w: Int, h: Int) { events += "size ${w}x$h" }
            }
            setDisplay(holder)
        }
        val player = MJPEGPlayer().apply { source = WifiCamera.videoStreamUrl; setDisplay(holder) }
        mjpeg.start()
        player.play()
        // The surface arrives only after start() and play(), so both players must begin drawing
        // once it exists.
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }

        // The drawn count covers both players together.
        TestHost.waitFor("frames on both players") { events.size >= 3 && drawn.get() >= 3 }
        // The size reported is FakeCamera's frame size, 320x240, and it comes once, between ready
        // and the first frame.
        assertEquals(listOf("state ${MjpegPlayer.STATE_PLAY_READY}", "size 320x240",
            "state ${MjpegPlayer.STATE_RENDERED_FIRST_FRAME}"), events)

        mjpeg.stop()
        player.stop()
        // Both loops close their streams as they end.
        TestHost.waitFor("both players to leave the stream") { camera.streamClients == 0 }
        Thread.sleep(500) // MJPEGPlayer ends after the frame it is reading
        val frames = drawn.get()
        Thread.sleep(600)
        // The count read after the pause must not change over another 600 ms, so neither player
        // draws after leaving the stream.
        assertEquals(frames, drawn.get())
        // idleFor(0) runs pending main-looper work, so an event queued after stop would show up
        // here, but the count must stay at three.
        TestHost.idleFor(0)
        assertEquals(3, events.size)

        // Released while playing, MJPEGPlayer leaves the stream too.
        player.play()
        // One client means only MJPEGPlayer reconnected, while MjpegPlayer stays stopped.
        TestHost.waitFor("MJPEGPlayer to play again") { camera.streamClients == 1 }
        player.release()
        TestHost.waitFor("MJPEGPlayer to leave the stream") { camera.streamClients == 0 }
    }

    @Test
    fun bothPlayersLetGoOfADestroyedSurface() {
        val drawn = AtomicInteger()
        val postedReleased = AtomicBoolean()
        val surface = object : Surface(SurfaceTexture(0)) {
            override fun unlockCanvasAndPost(canvas: Canvas) {
                // An invalid surface at post time would mean a frame was posted after the surface
                // was destroyed. The assertion below requires this flag to stay false.
                if (!isValid) postedReleased.set(true)
                drawn.incrementAndGet()
                super.unlockCanvasAndPost(canvas)
            }
        }
        val holder = object : ShadowSurfaceView.FakeSurfaceHolder() {
            override fun getSurface() = surface
        }
        val mjpeg = MjpegPlayer().apply { dataSource = WifiCamera.videoStreamUrl; setDisplay(holder) }
        val player = MJPEGPlayer().apply { source = WifiCamera.videoStreamUrl; setDisplay(holder) }
        mjpeg.start()
        player.play()
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        // Both players must be connected and at least two frames posted before the surface is torn
        // down.
        TestHost.waitFor("frames") { camera.streamClients == 2 && drawn.get() >= 2 }

        // MJPEGPlayer is waiting for its next frame: the surface goes before it comes.
        holder.callbacks.toList().forEach { it.surfaceDestroyed(holder) }
        // Destroying the surface alone must close both streams.
        TestHost.waitFor("both players to leave the stream") { camera.streamClients == 0 }
        assertFalse(postedReleased.get())
    }

    @Test
    fun mjpegPlayerWaitsForStartStopsRetryingAndReportsFailures() {
        val surface = Surface(SurfaceTexture(0))
        val holder = object : ShadowSurfaceView.FakeSurfaceHolder() {
            override fun getSurface() = surface
        }
        val states = ArrayList<Int>()
        // Each player built here adds its states to the shared list and registers on the shared
        // holder.
        fun player(delegate: InStreamDelegate = DefaultInStreamDelegate()) = MjpegPlayer(delegate).apply {
            event = object : MjpegPlayer.Event { override fun onStateChange(state: Int) { states += state } }
            setDisplay(holder)
        }
        val mjpeg = player()
        // The surface comes before the source: the player waits for start().
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        // Nothing answers on this port: the player retries every 2 s until stopped.
        mjpeg.dataSource = "http://${camera.host}:8223/"
        mjpeg.start()
        Thread.sleep(200)
        mjpeg.stop()
        // Changing the source takes a stop() and then a start().
        mjpeg.dataSource = WifiCamera.videoStreamUrl
        mjpeg.start()
        TestHost.waitFor("the first frame", 5000) { MjpegPlayer.STATE_RENDERED_FIRST_FRAME in states }
        // The camera goes away mid-stream.
        camera.stop()
        TestHost.waitFor("the lost stream") { MjpegPlayer.STATE_PLAY_ERROR in states }
        // READY appears once per start(). The retries against the dead port add no state, so the
        // only error comes from the lost stream.
        assertEquals(listOf(MjpegPlayer.STATE_PLAY_READY, MjpegPlayer.STATE_PLAY_READY,
            MjpegPlayer.STATE_RENDERED_FIRST_FRAME, MjpegPlayer.STATE_PLAY_ERROR), states)
        mjpeg.release()

        // A source that gives no stream is reported too.
        states.clear()
        // Removing the first player's callbacks leaves only the new player's, which single() below
        // requires.
        holder.callbacks.toList().forEach(holder::removeCallback)
        // This delegate's getStream returns null, so the player gets no stream at all.
        player(object : InStreamDelegate { override fun getStream(url: String): InputStream? = null }).run {
            dataSource = WifiCamera.videoStreamUrl
            start()
        }
        // Here start() comes before the surface, the reverse of the first player's order.
        holder.callbacks.single().surfaceCreated(holder)
        TestHost.waitFor("the failure") { MjpegPlayer.STATE_PLAY_ERROR in states }
    }

    @Test
    fun framesAreFoundPastALongHeaderAndStrayBytes() {
        val jpeg = FakeCameraData.jpeg(32, 24, "1", 1)
        // Each part is a header block, a Content-length with the exact JPEG size, a blank line,
        // the JPEG, then CRLF.
        fun part(header: String) = "$header\r\nContent-length: ${jpeg.size}\r\n\r\n".toByteArray() + jpeg + "\r\n".toByteArray()
        // The first part has a long header with extra fields and is followed by 300 zero bytes.
        // Both getFrame calls must still return the same JPEG bytes.
        val frames = MjpegInputStream(BufferedInputStream(ByteArrayInputStream(
            part("--frame\r\nContent-Type: image/jpeg\r\nX-Timestamp: 1700000000.000\r\nX-Frame: 1 of the live preview") +
                ByteArray(300) + part("--frame"))))
        assertArrayEquals(jpeg, frames.getFrame())
        assertArrayEquals(jpeg, frames.getFrame())
    }
}
