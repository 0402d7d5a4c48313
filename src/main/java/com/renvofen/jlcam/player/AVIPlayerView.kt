/*
 * Offers the same video player as a view that can sit in any layout: it inflates the fragment's
 * player layout into itself and wires an IjkMediaPlayer, its surface, the overlay controls and an
 * IjkPlayerController in initView. Playback begins only after setDataSource prepares a path and
 * the prepared listener starts it. isPlaying and controlView decide which controls show, as in the
 * fragment. Nothing here follows a lifecycle, so the owner must call release.
 */
package com.renvofen.jlcam.player

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import com.renvofen.jlcam.R
import com.renvofen.jlcam.player.ijk.IjkPlayerController
import tv.danmaku.ijk.media.player.IMediaPlayer
import tv.danmaku.ijk.media.player.IjkMediaPlayer

class AVIPlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val player = IjkMediaPlayer()

    /**
     * Inflation must come before initView, since every findViewById there needs the inflated
     * children.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.frg_avi_player, this, true)
        initView()
    }

    private fun initView() {
        val surface = findViewById<FixSurfaceView>(R.id.surfaceView)
        surface.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceChanged(
                holder: SurfaceHolder?, format: Int, width: Int,
                height: Int
            ) {
                // Only attaches the new surface; nothing here restarts playback after a surface
                // change, so a video paused by surfaceDestroyed stays paused.
                player.setSurface(holder?.surface)
            }
            override fun surfaceDestroyed(holder: SurfaceHolder) {
                // Any exception from pause is printed and swallowed, so the surface callback
                // itself does not throw.
                player.let {
                    try {
                        it.pause()
                    }catch (e: Exception){
                        println("=========================================")
                        e.printStackTrace()
                    }
                }
            }
            override fun surfaceCreated(holder: SurfaceHolder) {
            }
        })
        // prepareAsync returns before the media is ready, so playback starts here and
        // playOrPause(true) syncs isPlaying and the buttons.
        player.setOnPreparedListener(IMediaPlayer.OnPreparedListener {
            it.start()
            playOrPause(true)
        })
        player.setOnErrorListener(IMediaPlayer.OnErrorListener { _, _, _ ->
            var msg=resources.getString(R.string.play_error)
            Toast.makeText(context,msg, Toast.LENGTH_LONG).show()
            false
        })

        playerController =
            IjkPlayerController(
                player,
                object : IjkPlayerController.Event {
                    // Views are looked up on each update; the controller passes formatted times
                    // and a seek bar position.
                    override fun onUpdateTimeText(
                        position: String,
                        duration: String,
                        progress: Int
                    ) {
                        findViewById<TextView>(R.id.positionTextView).text = position
                        findViewById<TextView>(R.id.durationTextView).text = duration
                        findViewById<SeekBar>(R.id.seekBar).progress = progress
                    }
                })

        findViewById<ConstraintLayout>(R.id.playControllerAreaView).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    setControlViewDisplay(!controlView)
                    if (controlView) { playerController.onShow() }
                    else { playerController.onHide()}
                }
            })

        findViewById<ImageView>(R.id.playButton).setOnClickListener(object :
            View.OnClickListener {
            // isPlaying is set first so hiding the overlay hides the pause button that playOrPause
            // just made visible.
            override fun onClick(v: View?) {
                playOrPause(true)
                playerController.play()
                setControlViewDisplay(false)
            }
        })

        findViewById<ImageView>(R.id.pauseButton).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                playOrPause(false)
                playerController.pause()
            }
        })

        player.setOnCompletionListener(object : IMediaPlayer.OnCompletionListener {
            // Clearing isPlaying before showing the overlay makes the play button appear; the seek
            // bar goes back to 0.
            override fun onCompletion(mp: IMediaPlayer) {
                playOrPause(false)
                setControlViewDisplay(true)
                findViewById<SeekBar>(R.id.seekBar).progress = 0
                playerController.Completion()
            }
        })

        findViewById<SeekBar>(R.id.seekBar)
            .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Only user drags seek; progress set by onUpdateTimeText or on completion has
                    // fromUser false.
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

    /**
     * Can be called again for another file: reset clears the old source first, and the prepared
     * listener starts the new one.
     */
    fun setDataSource(path:String){
        player.reset()
        player.dataSource = path
        player.prepareAsync()
    }

    private lateinit var playerController: IjkPlayerController

    /**
     * Tracked from UI actions and player listeners, not read from the player.
     */
    private var isPlaying = false
    private fun playOrPause(play: Boolean) {
        isPlaying = play
        // Buttons change only while the overlay is visible; setControlViewDisplay applies the flag
        // when it next opens.
        if (controlView) {
            findViewById<ImageView>(R.id.playButton).visibility =
                if (play) View.GONE else View.VISIBLE
            findViewById<ImageView>(R.id.pauseButton).visibility =
                if (play) View.VISIBLE else View.GONE
        }
    }

    private var controlView = false
    private fun setControlViewDisplay(display: Boolean) {
        findViewById<TextView>(R.id.positionTextView).visibility =
            if (display) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.durationTextView).visibility =
            if (display) View.VISIBLE else View.GONE
        findViewById<SeekBar>(R.id.seekBar).visibility =
            if (display) View.VISIBLE else View.GONE
        // Only the button for the current state is shown or hidden; for example, opening the
        // overlay while playing shows pause.
        if (isPlaying) {
            findViewById<ImageView>(R.id.pauseButton).visibility =
                if (display) View.VISIBLE else View.GONE
        } else {
            findViewById<ImageView>(R.id.playButton).visibility =
                if (display) View.VISIBLE else View.GONE
        }
        controlView = display
    }

    /**
     * Must be called by the owner when done, since the view frees neither player nor controller on
     * its own.
     */
    fun release(){
        player.release()
        playerController.release()
    }

}
