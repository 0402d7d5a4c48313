/*
 * A bottom settings dialog lets the user choose a start time and a stop time for the given menu
 * entry. Tapping either row opens an hour-and-minute picker, and the picked text is written into
 * that row's value label. One switch shows or hides both rows together. The dialog title comes
 * from the menu's name.
 */
package com.renvofen.jlcam.ui.camera.settings.sub

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import com.renvofen.jlcam.R
import com.renvofen.jlcam.camera.settings.Menu
import com.renvofen.jlcam.ui.camera.settings.BottomSettingsDialog

class TargetTimeDialog(context: Context, private val menu: Menu): BottomSettingsDialog<Pair<String, String>>(context) {
    override fun contentLayout(): Int = R.layout.dialog_target_time
    override fun getResult(): Pair<String, String> = Pair("", "")
    override fun fullLayout() = FULL_LAYOUT_ALL

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each tap builds a new picker. The picked string is only displayed and is not kept in any
        // field.
        findViewById<LinearLayout>(R.id.timeStartItemView).setOnClickListener {
            TimePreferencesDialog(context, TYPE_HOUR_MIN).setDoneButtonClickEvent { dialog, time ->
                findViewById<TextView>(R.id.timeStartValueView).text = time
            }.show()
        }
        findViewById<LinearLayout>(R.id.timeStopItemView).setOnClickListener {
            TimePreferencesDialog(context, TYPE_HOUR_MIN).setDoneButtonClickEvent { dialog, time ->
                findViewById<TextView>(R.id.timeStopValueView).text = time
            }.show()
        }

        // The rows keep their layout visibility until the switch first changes. Unchecking uses
        // GONE, so the rows take no space.
        findViewById<Switch>(R.id.switchView).setOnCheckedChangeListener { _, isChecked ->
            findViewById<LinearLayout>(R.id.timeStartItemView).visibility = if (isChecked) View.VISIBLE else View.GONE
            findViewById<LinearLayout>(R.id.timeStopItemView).visibility = if (isChecked) View.VISIBLE else View.GONE
        }

        setTitleByInternal(menu.name)
    }
}
