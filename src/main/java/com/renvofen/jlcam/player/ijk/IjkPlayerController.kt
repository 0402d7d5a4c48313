package com.renvofen.jlcam.player.ijk

import android.os.Handler
import android.os.Looper
import com.renvofen.jlcam.ex.Time
import com.renvofen.jlcam.ex.logD
import tv.danmaku.ijk.media.player.IjkMediaPlayer

/**
 * Drives the position and duration texts and the seek bar (0..100) from the player while the
 * controls show; a drag on the seek bar seeks.
 */
class IjkPlayerController(private val player: IjkMediaPlayer, private val event: Event) {

    interface Event {
        fun onUpdateTimeText(position: String, duration: String, progress: Int)
    }

    private val handler = Handler(Looper.getMainLooper())
    /**
     * True from onShow until onHide or release; polling runs only then.
     */
    private var show = false
    /**
     * True during a drag, so polling does not move the thumb under the finger.
     */
    private var seeking = false

    /**
     * Polls every 500 ms while the controls show and no drag is running.
     */
    private val updateTask = object : Runnable {
        override fun run() {
            update(player.currentPosition)
            handler.postDelayed(this, UPDATE_INTERVAL)
        }
    }

    private fun update(position: Long) {
        val duration = player.duration
        // Example: 30000 ms of 120000 gives 25. A duration of 0 (not yet known) gives 0 rather
        // than dividing by zero.
        val progress = if (duration > 0) (position * MAX_PROGRESS / duration).toInt() else 0
        event.onUpdateTimeText(formatTime(position), formatTime(duration), progress)
    }

    /**
     * Time.formatTime takes whole seconds; 61500 ms becomes 61.
     */
    private fun formatTime(ms: Long): String = Time.formatTime((ms / 1000).toInt())

    private fun startUpdate() {
        // Removing first keeps at most one pending task, so repeated play or onShow calls do not
        // double the polling.
        handler.removeCallbacks(updateTask)
        if (show && !seeking) handler.post(updateTask)
    }

    private fun stopUpdate() {
        handler.removeCallbacks(updateTask)
    }

    fun onShow() {
        show = true
        startUpdate()
    }

    fun onHide() {
        show = false
        stopUpdate()
    }

    fun play() {
        player.start()
        startUpdate()
    }

    fun pause() {
        // Polling keeps running while paused.
        player.pause()
    }

    /**
     * At the end the player and the texts go back to the start, so the next play starts over.
     */
    @Suppress("FunctionName")
    fun Completion() {
        logD("IjkPlayerController completion")
        // Polling stops here and starts again through play.
        stopUpdate()
        player.seekTo(0)
        update(0)
    }

    /**
     * The progress is a share of MAX_PROGRESS of the duration.
     */
    fun onSeek(progress: Int) {
        // Long arithmetic, multiplied before dividing: duration 120000 and progress 25 give 30000,
        // where dividing first would give 0.
        val position = player.duration * progress / MAX_PROGRESS
        player.seekTo(position)
        // The texts jump at once instead of waiting for the next poll.
        update(position)
    }

    fun onSeekStart() {
        seeking = true
        stopUpdate()
    }

    fun onSeekStop() {
        seeking = false
        startUpdate()
    }

    /**
     * Called after the player is released, so it only stops the polling.
     */
    fun release() {
        show = false
        stopUpdate()
    }

    companion object {
        private const val UPDATE_INTERVAL = 500L
        private const val MAX_PROGRESS = 100
    }
}
