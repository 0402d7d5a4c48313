/*
 * Edits a PeriodPreference: a switch turns the period on or off and shows or hides the start and
 * stop time rows. Each row opens a TimePreferencesDialog whose done callback writes the chosen
 * text straight into that row's value view. The views hold the pending state until the done button
 * copies the switch and both value texts back into the preference. It then notifies listeners,
 * hands the preference to the view delegate and closes the dialog.
 */
package com.renvofen.jlcam.ui.camera.settings.sub

import android.content.Context
import android.os.Bundle
import android.view.View
import com.renvofen.jlcam.R
import com.renvofen.jlcam.ui.camera.settings.BottomSettingsDialog
import com.renvofen.jlcam.ui.camera.settings.preferences.PeriodPreference
import com.renvofen.jlcam.ui.camera.settings.preferences.PreferenceViewDelegate
import android.widget.CompoundButton
import android.widget.TextView

class PeriodPreferenceDialog(
    context: Context,
    private val viewDelegate: PreferenceViewDelegate,
    private val preference: PeriodPreference
) :
    BottomSettingsDialog<Pair<String, String>>(context) {
    /**
     * Each getter runs findViewById on every access and throws if the view is absent, so they are
     * only usable once the content layout is set.
     */
    private val switchView get() = findViewById<CompoundButton>(R.id.switchView)!!
    private val switchTitleView get() = findViewById<TextView>(R.id.switchTitleView)!!
    private val timeStartItemView get() = findViewById<View>(R.id.timeStartItemView)!!
    private val timeStartTitleView get() = findViewById<TextView>(R.id.timeStartTitleView)!!
    private val timeStartValueView get() = findViewById<TextView>(R.id.timeStartValueView)!!
    private val timeStopItemView get() = findViewById<View>(R.id.timeStopItemView)!!
    private val timeStopTitleView get() = findViewById<TextView>(R.id.timeStopTitleView)!!
    private val timeStopValueView get() = findViewById<TextView>(R.id.timeStopValueView)!!
    override fun getResult(): Pair<String, String> {
        TODO("not implemented")
    }

    override fun fullLayout(): Int {
        return FULL_LAYOUT_ALL
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        timeStartItemView.setOnClickListener {
            // The second callback argument is the formatted time text, stored as shown and later
            // saved as a string.
            TimePreferencesDialog(context, TYPE_HOUR_MIN).setDoneButtonClickEvent { _, s ->
                timeStartValueView.text = s
            }.show()
        }
        timeStopItemView.setOnClickListener {
            TimePreferencesDialog(context, TYPE_HOUR_MIN).setDoneButtonClickEvent { _, s ->
                timeStopValueView.text = s
            }.show()
        }
        // The listener fires only when the checked state changes, so the lines below set the title
        // and row visibility explicitly for the initial state too.
        switchView.setOnCheckedChangeListener { _, isChecked ->
            timeStartItemView.visibility = if (isChecked) View.VISIBLE else View.GONE
            timeStopItemView.visibility = if (!isChecked) View.GONE else View.VISIBLE
            switchTitleView.text = if (isChecked) preference.onText else preference.offText
        }
        switchView.isChecked = preference.toggle
        switchTitleView.text = if (preference.toggle) preference.onText else preference.offText
        timeStartTitleView.text = preference.timeStartTitle
        timeStopTitleView.text = preference.timeStopTitle
        timeStartValueView.text = preference.timeStart
        timeStopValueView.text = preference.timeStop
        timeStartItemView.visibility = if (preference.toggle) View.VISIBLE else View.GONE
        // The stop row always copies the start row's visibility, so both appear or hide together.
        timeStopItemView.visibility = if (timeStartItemView.visibility == View.VISIBLE) View.VISIBLE else View.GONE
        setTitleByInternal(preference.title)
    }

    override fun contentLayout(): Int {
        return R.layout.dialog_target_time
    }

    override fun doneButtonClickEvent() {
        super.doneButtonClickEvent()
        preference.copy()
        // The fields are written before notifyChange and updatePreference so both see the edited
        // values.
        preference.toggle = switchView.isChecked
        preference.timeStart = timeStartValueView.text.toString()
        preference.timeStop = timeStopValueView.text.toString()
        preference.notifyChange()
        viewDelegate.updatePreference(preference)
        cancel()
    }

}
