/*
 * Keeps BaseAppManager's activity list in step with this activity's lifecycle: added on create,
 * removed on finish or destroy.
 */
package com.renvofen.jlcam.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

open class BaseAppCompatActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BaseAppManager.addActivity(this)
    }

    override fun onDestroy() {
        BaseAppManager.removeActivity(this)
        super.onDestroy()
    }

    override fun finish() {
        // Removing twice is harmless, as removeActivity skips entries already gone.
        BaseAppManager.removeActivity(this)
        super.finish()
    }

}
