/*
 * Plays an MJPEG stream onto the surface of a SurfaceHolder. Playback begins only when start has
 * been called and the surface exists, in whichever order those happen. Each playback runs a
 * DisplayRunnable on a single-thread executor. The runnable opens the stream through the delegate,
 * reads frames with MjpegInputStream, decodes them with BitmapFactory and draws them through
 * Display while holding the display lock. Stopping clears the runnable's work flag, which also
 * releases its input stream so a blocked read can end. Size and state changes go to Event on the
 * main thread.
 */
package m.mifan.mjpegplayer.mjpeg

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Surface
import android.view.SurfaceHolder

import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import m.mifan.mjpegplayer.Display

class MjpegPlayer(private val streamDelegate: InStreamDelegate = DefaultInStreamDelegate()) {
    var dataSource: String? = null
        set(value) {
            field = value
        }
    private val threadPool: ExecutorService = Executors.newSingleThreadExecutor()
    var event: Event? = null
    private val display = Display()
    private var displayRunnable: DisplayRunnable? = null
    /**
     * Frames of 200 bytes or fewer are skipped. After such a frame, larger frames that arrive
     * within dropFrameMinDelay ms are not shown either. For example, a short frame at t=1000 sets
     * now to 1000, so a full frame at 1050 is dropped (50 < 100) and one at 1120 is drawn.
     */
    private val dropFrameSize = 200
    private val dropFrameMinDelay = 100
    private var surfaceHolder: SurfaceHolder? = null
    private val uiHandler = Handler(Looper.getMainLooper())
    var surfaceReady = false
        private set
    /**
     * True between start and stop. It lets surfaceCreated begin playback that start requested
     * earlier.
     */
    private var readyPlay = false

    private val callback = object : SurfaceHolder.Callback {
        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        }

        // The worker is told to stop first, and the display is released under the lock the
        // worker draws under, so it never draws onto a surface that is going away.
        override fun surfaceDestroyed(holder: SurfaceHolder) {
            stop()
            synchronized(display) { display.releaseSursace() }
            surfaceReady = false
        }

        override fun surfaceCreated(holder: SurfaceHolder) {
            display.setSurface(holder.surface)
            surfaceReady = true
            // This covers the case where start was called before the surface existed.
            if (readyPlay) workThread(dataSource, holder.surface)
        }
    }

    @Synchronized
    fun start() {
        // This event fires synchronously on the caller's thread, unlike the worker's events, which
        // are posted to the main looper.
        event?.onStateChange(STATE_PLAY_READY)
        readyPlay = true
        if (surfaceReady) {
            // If setDisplay was never called, the surface is null and workThread throws
            // IllegalArgumentException.
            workThread(dataSource, surfaceHolder?.surface)
        }
    }

    @Synchronized
    fun stop() {
        readyPlay = false
        displayRunnable?.work = false
        log("=======player stop")
    }

    @Synchronized
    private fun stopBySurfaceDestroyed() {
        displayRunnable?.work = false
    }

    fun release() {
        // This drops events already posted, so Event gets no callbacks queued before release.
        uiHandler.removeCallbacksAndMessages(null)
        stop()
        // After shutdown the executor rejects new runnables, so a later start that reaches execute
        // throws RejectedExecutionException.
        threadPool.shutdownNow()
    }


    /**
     * The previous runnable is told to stop before a new one is queued. The executor has only one
     * thread, so the new runnable runs only after the old one's run returns.
     */
    private fun workThread(dataSource: String?, surface: Surface?) {
        if (dataSource.isNullOrEmpty() || surface == null) {
            throw IllegalArgumentException("dataSource or surface is null or empty")
        }
        displayRunnable?.work = false
        if (readyPlay) {
            displayRunnable = DisplayRunnable(dataSource, surface)
            threadPool.execute(displayRunnable)
        }
    }

    fun setDisplay(surfaceHolder: SurfaceHolder) {
        // Removing the callback before adding it keeps it registered once if the same holder is
        // passed again.
        surfaceHolder.removeCallback(callback)
        surfaceHolder.addCallback(callback)
        this.surfaceHolder = surfaceHolder
    }

    inner class DisplayRunnable(private val dataSource: String, private val surface: Surface) : Runnable {
        /**
         * This field is written by the worker thread in run and released from whichever thread
         * clears work.
         */
        private var inStream: MjpegInputStream? = null

        @Volatile
        var isRunning = false
            private set

        @Volatile
        var work = true
            set(value) {
                field = value
                if (!value) {
                    inStream?.release()
                }
            }

        override fun run() {
            log("================")
            var stream: InputStream? = null
            try {
                stream = streamDelegate.getStream(dataSource)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
                // Retry opening the stream every 2 seconds
                var count = 15
                // The counter is tested before it is decremented, so 15 gives 16 further attempts,
                // about 32 seconds of sleeping in the worst case; stop() ends them at the next one.
                while (work && count-- >= 0) {
                    try {
                        Thread.sleep(2000);
                        stream = streamDelegate.getStream(dataSource)
                        if (stream != null) {
                            break
                        }
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
            }

            if (stream == null) {
                log("================ stream ==null")
                // Not opened while still working: reported as the loop's failures are below.
                if (work) event?.let { uiHandler.post { it.onStateChange(STATE_PLAY_ERROR) } }
                return
            }

            inStream = MjpegInputStream(BufferedInputStream(stream))
            var bitmap: Bitmap? = null
            var bytes: ByteArray? = null
            var now = 0L
            var firstFrame = true
            isRunning = true
            // If an exception ends the loop while work is still true, run reports STATE_PLAY_ERROR
            // at the end.
            while (work) {
                try {
                    if (inStream != null) {
                        bytes = inStream?.getFrame()
                    }
                } catch (e: java.lang.Exception) {
                    // A failed read ends the loop; the exception is printed only once work is
                    // already false.
                    if (!work) {
                        e.printStackTrace()
                    }
                    break
                }
                // A short or missing frame restarts the drop window by setting now. Because now
                // starts at 0, nothing is dropped for delay before the first short frame.
                if (bytes == null || bytes.size <= dropFrameSize) {
                    log("================跳过帧")
                    now = System.currentTimeMillis()
                    continue
                } else if (System.currentTimeMillis() - now < dropFrameMinDelay) {
                    log("================放弃显示当前帧")
                    continue
                }
                // The flag is checked again because stop may have come during the blocking read.
                if (!work) {
                    break
                }
                try {
                    bitmap = BitmapFactory.decodeStream(BufferedInputStream(ByteArrayInputStream(bytes)))
                } catch (e: OutOfMemoryError) {
                    e.printStackTrace()
                    log("=========================OutOfMemoryError")
                    break
                } catch (e: Exception) {
                    e.printStackTrace()
                    log("================图片解析异常")
                }
                if (bitmap == null || bitmap.isRecycled) {
                    continue
                }
                // Size and first-frame events go out once per runnable, taken from the first
                // bitmap that decodes.
                if (firstFrame) {
                    val width = bitmap.width
                    val height = bitmap.height
                    event?.let {
                        uiHandler.post {
                            it.onSizeChange(width, height)
                            it.onStateChange(STATE_RENDERED_FIRST_FRAME)
                        }
                    }
                    firstFrame = false
                }
                try {
                    synchronized(display) {
                        // The surface validity and the work flag are checked under the same lock
                        // surfaceDestroyed uses to release the display.
                        if (surface.isValid && work) {
                            display.drawBitmap(bitmap)
                        }
                    }
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                    log("=========================surface.isValid")
                    break
                }
            }

            bitmap?.recycle()
            log("=========================end")
            isRunning = false
            inStream?.release()
            // If work is still true here, the loop ended through a failure rather than stop. The
            // error is then posted after a 500 ms pause.
            if (work) {
                SystemClock.sleep(500)
                event?.let {
                    uiHandler.post { it.onStateChange(STATE_PLAY_ERROR) }
                }
            }
        }


    }

    /**
     * onSizeChange has an empty default, so implementers need to supply only onStateChange.
     */
    interface Event {
        fun onStateChange(state: Int)
        fun onSizeChange(w: Int, h: Int) {}
    }

    private fun log(msg: String) {
    }

    companion object {
        const val STATE_PLAY_READY = 1
        const val STATE_PLAY_STOP = 2
        const val STATE_PLAY_ERROR = 3
        const val STATE_RENDERED_FIRST_FRAME = 4
    }
}
