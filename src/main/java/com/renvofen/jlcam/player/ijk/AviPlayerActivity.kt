/*
 * Opens a screen that hosts AVIPlayerFragment for one video file. open() packs the file path into
 * the launching Intent, and onCreate reads it back and puts the fragment into playerHostView.
 */
package com.renvofen.jlcam.player.ijk

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import com.renvofen.jlcam.R
import com.renvofen.jlcam.ex.logD
import com.renvofen.jlcam.player.AVIPlayerFragment
import com.renvofen.jlcam.ui.BaseAppCompatActivity

/**
 * Plays one video file in AVIPlayerFragment.
 */
class AviPlayerActivity : BaseAppCompatActivity() {
    companion object {
        private const val EX_PATH = "path"

        fun open(context: Context, path: String) {
            val intent = Intent(context, AviPlayerActivity::class.java)
            // The path travels as an Intent extra, so it is still there if the activity is
            // recreated.
            intent.putExtra(EX_PATH, path)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_avi_player)

        window.statusBarColor = Color.BLACK
        // A missing extra becomes an empty path rather than null, so the fragment is still
        // created.
        val path = intent.getStringExtra(EX_PATH) ?: ""
        logD("AviPlayerActivity path: $path")
        // The fragment takes its path before its view exists and prepares the player then.
        supportFragmentManager.beginTransaction()
            .replace(R.id.playerHostView, AVIPlayerFragment.new_(path)).commit()
    }
}
