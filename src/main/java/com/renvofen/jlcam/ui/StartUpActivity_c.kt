/*
 * Shows a splash screen for two seconds, then opens MainActivity and finishes itself; unlike
 * StartUpActivity, it does not register with BaseAppManager.
 */
package com.renvofen.jlcam.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import com.renvofen.jlcam.MainActivity

class StartUpActivity_c : AppCompatActivity() {

    /**
     * Built while the activity is created on the main thread, so the delayed task runs there.
     */
    private val mainHandler: Handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mainHandler.postDelayed({
            startActivity(Intent(this@StartUpActivity_c, MainActivity::class.java))
            finish()
        }, 2000)

    }

    override fun onDestroy() {
        // Back during the splash: MainActivity must not open after the app was left.
        mainHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
