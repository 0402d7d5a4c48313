package com.renvofen.jlcam.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import com.renvofen.jlcam.MainActivity

class StartUpActivity : BaseAppCompatActivity() {

    private val mainHandler: Handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Shows the splash for 2000 ms, then opens MainActivity and closes itself so Back does not
        // return here.
        mainHandler.postDelayed({
            startActivity(Intent(this@StartUpActivity, MainActivity::class.java))
            finish()
        }, 2000)

    }

    override fun onDestroy() {
        // Back during the splash: MainActivity must not open after the app was left.
        mainHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
