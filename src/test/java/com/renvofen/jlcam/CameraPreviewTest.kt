/*
 * Drives CameraPreviewActivity end to end under Robolectric against a running FakeCamera. Each
 * test enters through open: it joins the camera's Wi-Fi through TestHost, taps Connect on the
 * launcher, follows the started intent into the preview, then fires the surface callbacks by hand
 * so the player starts. The CanvasSurfaceView shadow gives SurfaceView a holder whose canvas draws
 * into a 320x240 bitmap and counts each lock, so tests can read pixels and tell whether drawing
 * goes on. Tests press buttons or change camera-side state, then poll with until or
 * TestHost.waitFor for the expected request, icon, text or count.
 */
package com.renvofen.jlcam

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.JsonSyntaxException
import com.renvofen.jlcam.camera.CamResponse
import com.renvofen.jlcam.camera.protocol.JLProtocol
import com.renvofen.jlcam.ui.camera.copy.CameraPreviewActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.shadows.ShadowToast
import stubs.camera.FakeCamera
import stubs.camera.FakeCameraData
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/**
 * The live preview, reached from the launcher through Connect on the camera's Wi-Fi, with
 * the camera stand-in behind every button and event.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [CameraPreviewTest.CanvasSurfaceView::class])
class CameraPreviewTest {

    /** Robolectric's surface holder gives no canvas; this one draws into [frame], as a shown window's surface. */
    @Implements(SurfaceView::class)
    class CanvasSurfaceView : ShadowSurfaceView() {
        /**
         * The bitmap starts all zero, so a non-zero centre pixel proves a frame was drawn; tests
         * erase it back to 0 to detect the next frame.
         */
        val frame: Bitmap by lazy { Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888) }
        /**
         * Incremented on every lockCanvas; the player-view test reads it twice, 300 ms apart, to
         * show that drawing has stopped.
         */
        val locks = AtomicInteger()
        /**
         * Only lockCanvas is overridden; callbacks and emitSurfaceChanged come from Robolectric's
         * FakeSurfaceHolder.
         */
        private val holder = object : FakeSurfaceHolder() {
            override fun lockCanvas() = Canvas(frame).also { locks.incrementAndGet() }
        }
        /**
         * getHolder and getFakeSurfaceHolder return the same object, so the callbacks the view
         * registers are the ones the test fires through shadowOf(...).fakeSurfaceHolder.
         */
        @Implementation public override fun getHolder(): SurfaceHolder = holder
        override fun getFakeSurfaceHolder(): FakeSurfaceHolder = holder
    }

    /**
     * Started as the test instance is built, before any setup block runs, so open's setup lambda
     * changes an already running camera; JUnit builds a new instance, and so a new camera, for
     * each test.
     */
    private val camera = FakeCamera().apply { start() }
    private lateinit var preview: ActivityController<CameraPreviewActivity>

    @After
    fun tearDown() {
        // preview is only assigned in open; the protocol test never calls it, and the check keeps
        // teardown from throwing there.
        if (::preview.isInitialized) preview.pause().stop().destroy()
        camera.stop()
    }

    /** Launcher -> Connect on the camera's Wi-Fi -> the preview, its surface shown, stream and event socket open. */
    private fun open(setup: FakeCamera.() -> Unit = {}) {
        // Setup runs before the launcher starts, so values such as recordingLimit or battery are
        // in place before the preview's first queries.
        camera.setup()
        TestHost.joinCameraWifi()
        val main = TestHost.launch().get()
        TestHost.waitFor("the camera's Wi-Fi") { main.findViewById<View>(R.id.iv_wifi_state)!!.isSelected }
        main.findViewById<View>(R.id.connectButton)!!.performClick()
        TestHost.waitFor("the preview") { shadowOf(main).peekNextStartedActivity() != null }
        preview = TestHost.follow(main, CameraPreviewActivity::class.java)
        val holder = shadowOf(view<SurfaceView>(R.id.previewPlayerView)).fakeSurfaceHolder
        // Robolectric never creates the surface itself: surfaceCreated followed by surfaceChanged
        // on every registered callback, in that order, is what a shown window would deliver.
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 320, 240)
        // open returns only once exactly one stream client and one event client are connected and
        // the battery status has been requested.
        until("the stream and the status") {
            camera.streamClients == 1 && camera.eventClients == 1 && "Setup?GetBatteryStatus" in camera.requests
        }
    }

    /** Runs the app's clock on in 100 ms steps (its delays and polls) while the camera answers. */
    private fun until(what: String, done: () -> Boolean) {
        // A 10 s wall-clock deadline; check throws IllegalStateException naming what was awaited.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // idleFor advances the app's looper clock, so posted delays and polls fire; the 10 ms
            // real sleep gives the camera's and the player's own threads time to run between
            // steps.
            TestHost.idleFor(100)
            Thread.sleep(10)
        }
    }

    private fun <T : View> view(id: Int): T = preview.get().findViewById<T>(id)!!
    private fun click(id: Int) = view<View>(id).performClick()
    private fun icon(id: Int) = shadowOf(view<ImageView>(id).drawable).createdFromResId
    private fun text(id: Int) = view<TextView>(id).text.toString()
    private fun shown(id: Int) = view<View>(id).visibility == View.VISIBLE
    private val frame get() = Shadow.extract<CanvasSurfaceView>(view<View>(R.id.previewPlayerView)).frame
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()

    @Test
    fun streamIsDrawnStopsOnPauseAndRestartsOnResume() {
        open()
        // (160, 120) is the centre of the 320x240 frame.
        until("a drawn frame") { frame.getPixel(160, 120) != 0 }
        preview.pause()
        until("the stream to stop") { camera.streamClients == 0 }
        // Erasing before resume and recording framesSent means only the resumed stream can make
        // the pixel non-zero and the count grow.
        frame.eraseColor(0)
        val sent = camera.framesSent.get()
        preview.resume()
        until("a new frame") { frame.getPixel(160, 120) != 0 }
        assertEquals(1, camera.streamClients)
        assertTrue(camera.framesSent.get() > sent)
    }

    /**
     * The player view switches to a new source, holds a stop that comes while it connects, and
     * ends with a stream that ends.
     */
    @Test
    fun playerViewSwitchesSourceStopsWhileConnectingAndEndsWithItsStream() {
        open()
        val player = view<MjpegPlayerView>(R.id.previewPlayerView)
        val holder = shadowOf(player as SurfaceView).fakeSurfaceHolder
        val jpeg = FakeCameraData.jpeg(320, 240, "OTHER", 5)
        // A raw HTTP answer: a 200 header with multipart/x-mixed-replace and boundary "frame",
        // then two parts each with Content-length and the JPEG; no closing boundary follows, so
        // the stream ends when the socket closes.
        val stream = "HTTP/1.1 200 OK\r\nContent-Type: multipart/x-mixed-replace;boundary=frame\r\n\r\n".toByteArray() +
            List(2) { "--frame\r\nContent-length: ${jpeg.size}\r\n\r\n".toByteArray() + jpeg }.reduce(ByteArray::plus)
        // Port 0 takes any free port, with a backlog of 1, bound to the camera's host; the 5 s
        // soTimeout makes accept fail if the player never connects.
        ServerSocket(0, 1, InetAddress.getByName(camera.host)).use { other ->
            other.soTimeout = 5000
            player.setSource("http://${camera.host}:${other.localPort}/")
            // The first connection gets a 404 and is closed; the wait that follows shows that
            // setSource dropped the camera's stream.
            other.accept().use { it.getOutputStream().write("HTTP/1.1 404 Not Found\r\nConnection: close\r\n\r\n".toByteArray()) }
            until("the camera's stream to close") { camera.streamClients == 0 }

            // The next start has its surface go while it connects: it leaves once the stream opens.
            player.startPlayback()
            other.accept().use { s ->
                holder.callbacks.toList().forEach { it.surfaceDestroyed(holder) }
                s.getOutputStream().write(stream)
                val closed = AtomicBoolean()
                // The reader runs until end of stream; runCatching swallows a read error so closed
                // is set either way, once the view has closed its end.
                thread(isDaemon = true) { runCatching { s.getInputStream().readBytes() }; closed.set(true) }
                until("the view to drop the stream") { closed.get() }
            }

            // Back with a surface, it plays the two frames and stops where the stream ends.
            frame.eraseColor(0)
            // Iterating a copy keeps the loop unaffected if a callback registers or unregisters
            // during the call.
            holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
            // The third accept is the view reconnecting after its surface came back.
            other.accept().use { it.getOutputStream().write(stream) }
            until("the frames") { frame.getPixel(160, 120) != 0 }
            // The first sleep lets the second frame be drawn; then the lock count must not change
            // over another 300 ms, so nothing is drawn once the stream has ended.
            Thread.sleep(300)
            val locks = Shadow.extract<CanvasSurfaceView>(player).locks.get()
            Thread.sleep(300)
            assertEquals(locks, Shadow.extract<CanvasSurfaceView>(player).locks.get())
        }
    }

    @Test
    fun photoShutterTakesAPhotoAndThePrintShutterPrints() {
        open()
        click(R.id.previewPhotoModeView)
        until("photo mode") { icon(R.id.previewActionButton) == R.drawable.ic_action_capture }
        // Photos are counted before the shot so exactly one new non-video item can be checked.
        val photos = camera.media.count { !it.video }
        // 3L shl 30 is 3,221,225,472 bytes, exactly 3 x 2^30, which the app shows as "3.0GB".
        camera.sdUsed = 3L shl 30
        click(R.id.previewActionButton)
        until("the SD text") { text(R.id.previewSdcardTextView) == "3.0GB/32.0GB" }
        assertEquals(photos + 1, camera.media.count { !it.video })
        assertTrue("Setup?Shutter=1" in camera.requests)
        assertTrue(shown(R.id.previewPrintButton))
        click(R.id.previewPrintButton)
        until("the print") { camera.prints == listOf("shutter") }
        assertTrue("Setup?Shutter=2" in camera.requests)
    }

    @Test
    fun videoShutterRecordsCountsAndStopsByShutterOrCameraEvent() {
        open()
        // The preview opens in video mode (see the mode test), so the shutter starts recording.
        click(R.id.previewActionButton)
        TestHost.waitFor("recording") { shown(R.id.previewRecStatusView) }
        assertTrue(camera.recording && "Setup?Shutter=1" in camera.requests)
        // The timer follows the looper clock: each idleFor(1000) adds one second, giving "00:01"
        // then "00:02".
        TestHost.idleFor(1000)
        assertEquals("00:01", text(R.id.previewRecTimeTextView))
        TestHost.idleFor(1000)
        assertEquals("00:02", text(R.id.previewRecTimeTextView))
        click(R.id.previewActionButton)
        TestHost.waitFor("the stop") { !shown(R.id.previewRecStatusView) }
        assertFalse(camera.recording)
        assertEquals("Setup?Shutter=0", camera.requests.last { it.startsWith("Setup?Shutter") })

        click(R.id.previewActionButton)
        TestHost.waitFor("recording") { shown(R.id.previewRecStatusView) }
        // Here the stop comes from the camera, so only its pushed event can hide the status.
        camera.stopRecordingFromCamera()
        TestHost.waitFor("the camera's stop event") { !shown(R.id.previewRecStatusView) }
    }

    @Test
    fun recordingStopsAtTheCamerasLengthLimit() {
        // With a 2 s limit, the status is still shown after 1 s of app time and gone after 2 s.
        open { recordingLimit = 2 }
        click(R.id.previewActionButton)
        TestHost.waitFor("recording") { shown(R.id.previewRecStatusView) }
        // The stand-in pushes its events in order: once this later one shows, the limit has arrived.
        camera.setNightMode(true)
        TestHost.waitFor("the pushed events") { view<View>(R.id.previewNightModeButton).isSelected }
        TestHost.idleFor(1000)
        assertTrue(shown(R.id.previewRecStatusView))
        TestHost.idleFor(1000)
        assertFalse(shown(R.id.previewRecStatusView))
    }

    @Test
    fun modeSwitchSetsTheCameraModeAndTheShutterIcon() {
        open()
        assertEquals(R.drawable.selector_action_video, icon(R.id.previewActionButton))
        click(R.id.previewPhotoModeView)
        until("photo mode") { icon(R.id.previewActionButton) == R.drawable.ic_action_capture }
        assertTrue("SetMode?PhotoCapture" in camera.requests && camera.mode == "PhotoCapture")
        click(R.id.previewVideoModeView)
        until("video mode") { icon(R.id.previewActionButton) == R.drawable.selector_action_video }
        assertEquals("VideoCapture", camera.mode)
    }

    @Test
    fun refusalsShowTheCamerasTranslatedCaption() {
        // Only requests matching "Shutter" are refused, so the mode switch below still succeeds.
        open { refuse = true; refuseMatch = "Shutter" }
        click(R.id.previewActionButton)
        until("the refusal") { toast() == "Camera busy" }
        assertFalse(shown(R.id.previewRecStatusView))
        click(R.id.previewPhotoModeView)
        until("photo mode") { icon(R.id.previewActionButton) == R.drawable.ic_action_capture }
        camera.refuseCaption = "SD CARD FULL"
        click(R.id.previewActionButton)
        // The camera's caption "SD CARD FULL" reaches the toast as "Sd card full".
        until("the refusal") { toast() == "Sd card full" }
    }

    @Test
    fun batteryAndSdCardFollowTheCamera() {
        // Battery level 2 maps to icon_battery_state_2.
        open { battery = 2 }
        until("the battery") { icon(R.id.previewBatteryView) == R.drawable.icon_battery_state_2 }
        assertEquals("2.5GB/32.0GB", text(R.id.previewSdcardTextView))
        camera.battery = 0
        // Advancing the app's clock 5 s lets its periodic battery poll run before waiting for the
        // new icon.
        TestHost.idleFor(5000)
        TestHost.waitFor("the new level") { icon(R.id.previewBatteryView) == R.drawable.icon_battery_state_0 }
    }

    @Test
    fun cameraProtocolReadsCardAndBatteryAndFailsOnAnAnswerItCannotRead() = runBlocking<Unit> {
        // JLProtocol is used directly with no activity, against the camera started when the test
        // instance was built.
        val protocol = JLProtocol()
        assertEquals(camera.sdTotal, protocol.getSDCardInfo().totalSize)
        assertEquals(100, protocol.getBatteryInfo().power)
        // withTimeout bounds the wait to 10 s; runCatching keeps the failure, and frame.toString()
        // puts the actual result in the assertion message.
        val frame = runCatching { withTimeout(10_000) { protocol.sendCommand("Setup", "GetPreviewFrame", CamResponse::class.java) } }
        assertTrue(frame.toString(), frame.exceptionOrNull() is JsonSyntaxException)
    }

    @Test
    fun nightButtonTogglesNightModeAndFollowsTheCamera() {
        open { setNightMode(true) }
        val night = view<View>(R.id.previewNightModeButton)
        until("the camera's night mode") { shown(R.id.previewNightModeButton) && night.isSelected }
        night.performClick()
        until("night mode off") { !night.isSelected && !camera.nightMode }
        // After the app turned night mode off, this raw pushed event alone selects the button
        // again.
        camera.pushEvent("{\"Change\":1}")
        TestHost.waitFor("the camera's night mode") { night.isSelected }
    }

    @Test
    fun withoutNightVisionOrPrintTheirButtonsHide() {
        open { nightVision = false; remotePrint = false }
        // No wait is needed: open already waited for the status, which sets both buttons.
        assertFalse(shown(R.id.previewNightModeButton) || shown(R.id.previewPrintButton))
    }

    @Test
    fun powerOffTurnsTheCameraOffAndClosesThePreview() {
        open()
        click(R.id.previewPowerOffButton)
        until("the preview to close") { preview.get().isFinishing }
        // The finishing preview and the camera's poweredOff flag together show the power-off
        // command was sent.
        assertTrue(camera.poweredOff)
    }
}
