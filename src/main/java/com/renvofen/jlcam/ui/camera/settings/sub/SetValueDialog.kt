/*
 * Edits one menu setting in a bottom dialog: a switch, plus a text field prefilled from the menu's
 * summary that is shown only while the switch is on.
 */
package com.renvofen.jlcam.ui.camera.settings.sub

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView

import com.renvofen.jlcam.R
import com.renvofen.jlcam.camera.settings.Menu
import com.renvofen.jlcam.ui.camera.settings.BottomSettingsDialog

class SetValueDialog(context: Context, private val menu: Menu) : BottomSettingsDialog<SetValueDialog.Result>(context) {
    override fun contentLayout() = R.layout.dialog_set_value

    override fun fullLayout() = FULL_LAYOUT_HALF

    /**
     * Reads both views at call time, so the typed text is returned even when the switch is off and
     * the field is hidden.
     */
    override fun getResult(): Result = Result(
            findViewById<Switch>(R.id.switchView).isChecked,
            findViewById<EditText>(R.id.valueEditView).text.toString()
        )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.menuNameView).text = menu.name
        findViewById<EditText>(R.id.valueEditView).setText(menu.summary)
        findViewById<Switch>(R.id.switchView).setOnCheckedChangeListener { _, isChecked ->
            findViewById<EditText>(R.id.valueEditView).visibility = if (isChecked) View.VISIBLE else View.GONE
            if (isChecked) {
                findViewById<EditText>(R.id.valueEditView).selectAll()
                findViewById<EditText>(R.id.valueEditView).requestFocus()
            }
        }
        // Set after the listener is attached so that switching on here also shows and focuses the
        // field; if this assignment does not change the switch's state, the listener does not run.
        findViewById<Switch>(R.id.switchView).isChecked = menu.currentPositionInt == 0
        setTitleByInternal(menu.name)
    }

    override fun doneButtonClickEvent() {
        super.doneButtonClickEvent()
        cancel()
    }

    data class Result(val on: Boolean, val value: String)
}
