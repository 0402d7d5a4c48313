/*
 * Shows one media path on a SurfaceView through an IjkMediaPlayer. start() puts the path in the
 * Intent under the "path" extra. onCreate gives that path to the player and begins asynchronous
 * preparation. The display is attached only when the surface is created.
 */
package com.renvofen.jlcam

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView

import androidx.appcompat.app.AppCompatActivity

import tv.danmaku.ijk.media.player.IjkMediaPlayer

class Main3Activity : AppCompatActivity() {
    companion object {
        fun start(context: Context, path: String) {
            val intent = Intent(context, Main3Activity::class.java)
            intent.putExtra("path", path)
            context.startActivity(intent)
        }
    }

    /**
     * Released with the screen.
     */
    private val ijkMediaPlayer = IjkMediaPlayer()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main3)

        ijkMediaPlayer.dataSource = intent.getStringExtra("path")
        val surfaceView = findViewById<SurfaceView>(R.id.surfaceView)
        surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(surfaceHolder: SurfaceHolder?) {
                // prepareAsync in onCreate runs before this callback, so the player can start
                // preparing before it has a display.
                ijkMediaPlayer.setDisplay(findViewById<SurfaceView>(R.id.surfaceView).holder)
            }

            override fun surfaceChanged(holder: SurfaceHolder?, format: Int, width: Int, height: Int) {
            }

            override fun surfaceDestroyed(holder: SurfaceHolder?) {
            }
        })
        ijkMediaPlayer.prepareAsync()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The player is a field built with the activity, so each screen creates and frees its own.
        ijkMediaPlayer.release()
    }

}
