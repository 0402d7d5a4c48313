/*
 * Test screen whose two buttons open the hour-minute time dialog and the date dialog, so they can
 * be tried by hand.
 */
package com.renvofen.jlcam

import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.renvofen.jlcam.ui.camera.settings.sub.DatePreferencesDialog
import com.renvofen.jlcam.ui.camera.settings.sub.TYPE_HOUR_MIN
import com.renvofen.jlcam.ui.camera.settings.sub.TimePreferencesDialog
import unnamed.MLog

class UITestActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_uitest)
        findViewById<Button>(R.id.button1).setOnClickListener {
            // The done callback logs the picked value as the time, then cancels the dialog itself.
            TimePreferencesDialog(this, TYPE_HOUR_MIN).setDoneButtonClickEvent { d, s ->
                MLog.d("time:$s")
                d.cancel()
            }.show()
        }
        findViewById<Button>(R.id.button2).setOnClickListener {
            // Starts at the current time and sets no done handler, so nothing is logged from this
            // dialog.
            DatePreferencesDialog(this,System.currentTimeMillis()).show()

        }
    }
}
