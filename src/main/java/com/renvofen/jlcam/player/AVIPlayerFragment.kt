/*
 * Plays one video file inside a fragment, with an IjkMediaPlayer drawing onto a FixSurfaceView and
 * a tap-to-toggle overlay of time labels, a seek bar and play/pause buttons. A path from new_ or
 * setDataSource is prepared asynchronously, and the prepared listener starts playback. isPlaying
 * picks which button the overlay shows and whether a new surface resumes playback, while
 * controlView records whether the overlay is up. Commands and seeks go to IjkPlayerController,
 * which reports times and progress back through its Event callback.
 */
package com.renvofen.jlcam.player

import android.os.Bundle
import android.view.SurfaceHolder
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.renvofen.jlcam.R
import com.renvofen.jlcam.player.ijk.IjkPlayerController
import com.renvofen.jlcam.ui.BaseFragment
import tv.danmaku.ijk.media.player.IMediaPlayer
import tv.danmaku.ijk.media.player.IjkMediaPlayer

class AVIPlayerFragment : BaseFragment(){

    /**
     * Empty until new_ or setDataSource sets it, so the length check in onViewCreated skips
     * preparing.
     */
    var videoPath = ""

    /**
     * Touches no views, so it may run before onViewCreated, in which case onViewCreated resets and
     * prepares the same path again; reset first lets a player that already holds a source take a
     * new one.
     */
    fun setDataSource(path:String){
        this.videoPath=path
        player.reset()
        player.dataSource = path
        player.prepareAsync()
    }

    override fun layout(): Int {
        return R.layout.frg_avi_player
    }

    /**
     * Created with the fragment rather than its view, so it outlives a rebuilt view and is
     * released only in onDestroy.
     */
    private var player = IjkMediaPlayer()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Paths shorter than five characters are treated as unset; this handles a path assigned
        // through new_ before the view exists. The reset lets a view that comes back from the back
        // stack set the path again on the same player.
        if(videoPath.length>=5){
            player.reset()
            player.dataSource = videoPath
            player.prepareAsync()
        }

        val surface = requireView().findViewById<FixSurfaceView>(R.id.surfaceView)
        surface.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceChanged(
                holder: SurfaceHolder?, format: Int, width: Int,
                height: Int
            ) {
                // The surface is attached on every size change, and surfaceCreated is left empty,
                // so video renders only after the first surfaceChanged; playback paused with the
                // last surface goes on with the new one.
                player.setSurface(holder?.surface)
                if (isPlaying) player.start()
            }
            override fun surfaceDestroyed(holder: SurfaceHolder) {
                // Playback pauses when the surface goes away; surfaceChanged restarts it when a
                // new surface arrives.
                player.pause()
            }
            override fun surfaceCreated(holder: SurfaceHolder) {
            }
        })
        // prepareAsync returns before the media is ready, so playback starts here and
        // playOrPause(true) syncs the flag and buttons.
        player.setOnPreparedListener(IMediaPlayer.OnPreparedListener {
            it.start()
            playOrPause(true)
        })
        player.setOnErrorListener(IMediaPlayer.OnErrorListener { _, _, _ ->
            var msg=resources.getString(R.string.play_error)
            Toast.makeText(requireContext(),msg, Toast.LENGTH_LONG).show()
            false
        })

        playerController =
            IjkPlayerController(
                player,
                object : IjkPlayerController.Event {
                    // The controller sends formatted time strings and a seek bar position; the
                    // views are looked up on every call, so the fragment's view must exist.
                    override fun onUpdateTimeText(
                        position: String,
                        duration: String,
                        progress: Int
                    ) {
                        requireView().findViewById<TextView>(R.id.positionTextView).text =
                            position
                        requireView().findViewById<TextView>(R.id.durationTextView).text =
                            duration
                        requireView().findViewById<SeekBar>(R.id.seekBar).progress = progress
                    }
                })

        // controlView is read after the flip, so onShow runs when the overlay has just appeared
        // and onHide when it has just gone.
        requireView().findViewById<ConstraintLayout>(R.id.playControllerAreaView).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    setControlViewDisplay(!controlView)
                    if (controlView) {
                        playerController.onShow()
                    } else {
                        playerController.onHide()
                    }
                }
            })

        requireView().findViewById<ImageView>(R.id.playButton).setOnClickListener(object :
            View.OnClickListener {
            // isPlaying is set first so that setControlViewDisplay(false) hides the pause button
            // that playOrPause just made visible.
            override fun onClick(v: View?) {
                playOrPause(true)
                playerController.play()
                setControlViewDisplay(false)
            }
        })

        requireView().findViewById<ImageView>(R.id.pauseButton).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                playOrPause(false)
                playerController.pause()
            }
        })

        player.setOnCompletionListener(object : IMediaPlayer.OnCompletionListener {
            // Clearing isPlaying before showing the overlay makes the play button, not pause,
            // appear; the seek bar goes back to 0.
            override fun onCompletion(mp: IMediaPlayer) {
                playOrPause(false)
                setControlViewDisplay(true)
                requireView().findViewById<SeekBar>(R.id.seekBar).progress = 0
                playerController.Completion()
            }
        })

        requireView().findViewById<SeekBar>(R.id.seekBar)
            .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Only user drags seek; progress set by onUpdateTimeText or on completion
                    // arrives with fromUser false and is not sent back.
                    if (fromUser) playerController.onSeek(progress)
                }
                override fun onStartTrackingTouch(seekBar: SeekBar) {
                    playerController.onSeekStart()
                }
                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    playerController.onSeekStop()
                }
            })

    }

    private lateinit var playerController: IjkPlayerController

    private var isPlaying = false
    /**
     * Buttons change only while the overlay is shown; when it is hidden, setControlViewDisplay
     * applies the flag the next time it opens.
     */
    private fun playOrPause(play: Boolean) {
        isPlaying = play
        if (controlView) {
            requireView().findViewById<ImageView>(R.id.playButton).visibility =
                if (play) View.GONE else View.VISIBLE
            requireView().findViewById<ImageView>(R.id.pauseButton).visibility =
                if (play) View.VISIBLE else View.GONE
        }
    }

    private var controlView = false
    /**
     * Only one button is touched, chosen by isPlaying: showing the overlay while paused makes play
     * visible and leaves pause as it was.
     */
    private fun setControlViewDisplay(display: Boolean) {
        requireView().findViewById<TextView>(R.id.positionTextView).visibility =
            if (display) View.VISIBLE else View.GONE
        requireView().findViewById<TextView>(R.id.durationTextView).visibility =
            if (display) View.VISIBLE else View.GONE
        requireView().findViewById<SeekBar>(R.id.seekBar).visibility =
            if (display) View.VISIBLE else View.GONE
        if (isPlaying) {
            requireView().findViewById<ImageView>(R.id.pauseButton).visibility =
                if (display) View.VISIBLE else View.GONE
        } else {
            requireView().findViewById<ImageView>(R.id.playButton).visibility =
                if (display) View.VISIBLE else View.GONE
        }
        controlView = display
    }

    /**
     * Player and controller are freed only when the fragment itself is destroyed, not when its
     * view is.
     */
    override fun onDestroy() {
        super.onDestroy()
        player.release()
        playerController.release()
    }


    companion object {
        @JvmStatic
        fun new_(path:String): Fragment {
            var fragment= AVIPlayerFragment()
            fragment.videoPath=path
            return fragment
        }
    }

}
