/*
 * A bottom dialog edits a time-lapse preference through three radio rows (normal, time-lapse, off)
 * and an optional minute-and-second picker. onCreate seeds the selection and time from the
 * preference and hides rows with empty titles. It also wires each row tap to selectItem and,
 * unless that row's caption reads "off", to showTimeSetDialog. The choices stay in itemPosition
 * and time until doneButtonClickEvent writes them back, notifies listeners, passes the preference
 * to the view delegate and closes.
 */
package com.renvofen.jlcam.ui.camera.settings.sub

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView

import com.renvofen.jlcam.R
import com.renvofen.jlcam.ui.camera.settings.BottomSettingsDialog
import com.renvofen.jlcam.ui.camera.settings.preferences.PreferenceViewDelegate
import com.renvofen.jlcam.ui.camera.settings.preferences.TimeLapsePreference

import java.util.Locale

class TimeLapsePreferenceDialog(
    context: Context,
    private val preference: TimeLapsePreference,
    private val viewDelegate: PreferenceViewDelegate
): BottomSettingsDialog<Any>(context) {
    override fun contentLayout(): Int = R.layout.dialog_timelapse
    override fun getResult(): Any {
        TODO("not implemented")
    }

    override fun fullLayout() = FULL_LAYOUT_ALL

    /**
     * These pending values reach the preference only when done is pressed.
     */
    private var time = ""
    private var itemPosition = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This makes the radio buttons show the stored position as soon as the dialog opens.
        selectItem(preference.position)

        time = preference.time

        findViewById<LinearLayout>(R.id.normalItemView).setOnClickListener {
            selectItem(0)
            // The caption is lowercased with the default locale, so "OFF" or "Off" also skip the
            // picker. The row stays selected either way.
            if (preference.normalTitleCaption.lowercase(Locale.getDefault()) == "off") {
                return@setOnClickListener
            }
            showTimeSetDialog(0)
        }

        findViewById<LinearLayout>(R.id.tlItemView).setOnClickListener {
            Log.d("123->", preference.toString())
            selectItem(1)
            if (preference.tlTitleCaption.lowercase(Locale.getDefault()) == "off") {
                return@setOnClickListener
            }
            showTimeSetDialog(1)
        }

        // Unlike the other rows, this row opens the picker before selecting itself. Both steps
        // still happen.
        findViewById<LinearLayout>(R.id.offItemView).setOnClickListener {
            if (preference.offTitleCaption.lowercase(Locale.getDefault()) != "off") {
                showTimeSetDialog(2)
            }
            selectItem(2)
        }

        if (preference.normalTitle.isEmpty()) {
            findViewById<LinearLayout>(R.id.normalItemView).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.normalTitleView).text = preference.normalTitle
        }
        if (preference.tlTitle.isEmpty()) {
            findViewById<LinearLayout>(R.id.tlItemView).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.tlTitleView).text = preference.tlTitle
        }
        if (preference.offTitle.isEmpty()) {
            findViewById<LinearLayout>(R.id.offItemView).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.offTitleView).text = preference.offTitle
        }

        setTitleByInternal(preference.title)
    }

    /**
     * Item 0 takes the normal bounds, and any other item, including 2 from the off row, takes the
     * time-lapse bounds. Each string is split on ':' into minute and second, so "01:30" gives
     * minute 1 and second 30. The picker starts from the preference's stored time.
     */
    private fun showTimeSetDialog(item: Int) {
        val minList = (if (item == 0) preference.normalMin else preference.tlMin).split(":")
        val maxList = (if (item == 0) preference.normalMax else preference.tlMax).split(":")
        val timeList = preference.time.split(":")
        TimePreferencesDialog(context, TYPE_MIN_SEC)
            .setMinute(timeStrToInt(timeList.getOrNull(0)), timeStrToInt(minList.getOrNull(0)), timeStrToInt(maxList.getOrNull(0)))
            .setSec(timeStrToInt(timeList.getOrNull(1)), timeStrToInt(minList.getOrNull(1)), timeStrToInt(maxList.getOrNull(1)))
            .setDoneButtonClickEvent { dialog, time ->
                this.time = time
            }
            .show()
    }

    /**
     * Missing or non-numeric parts become 0, for example the second part of a string with no ':'.
     */
    private fun timeStrToInt(str: String?):Int {
        return str?.toIntOrNull() ?: 0
    }

    /**
     * For 0 to 2, exactly one button ends up checked. Any other value unchecks all three but is
     * still stored.
     */
    private fun selectItem(position: Int) {
        findViewById<RadioButton>(R.id.normalRadioButton).isChecked = position == 0
        findViewById<RadioButton>(R.id.tlRadioButton).isChecked = position == 1
        findViewById<RadioButton>(R.id.offRadioButton).isChecked = position == 2

        itemPosition = position
    }

    /**
     * A ':' goes after every second character except the last, so "0130" becomes "01:30" and
     * "12345" becomes "12:34:5".
     */
    private fun formatTime(time: String):String {
        val builder = StringBuilder()
        val lastIndex = time.length - 1
        for ((index, char) in time.withIndex()) {
            builder.append(char)
            if (index < lastIndex && (index + 1) % 2 == 0) {
                builder.append(":")
            }
        }
        return builder.toString()
    }

    override fun doneButtonClickEvent() {
        preference.copy()

        // The fields are set before notifyChange so that listeners see the new values. The
        // delegate is updated before cancel dismisses the dialog.
        preference.position = itemPosition
        preference.time = time
        preference.notifyChange()
        viewDelegate.updatePreference(preference)
        cancel()
    }

}
