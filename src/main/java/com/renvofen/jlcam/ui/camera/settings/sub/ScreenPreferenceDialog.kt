/*
 * Shows a nested screen's child preferences as a list inside a bottom dialog. A SettingsAdapter
 * draws the rows, and every change a row reports is passed on to the screen preference's own
 * change event. There is no done step, so nothing is collected as a result.
 */
package com.renvofen.jlcam.ui.camera.settings.sub

import android.content.Context
import android.os.Bundle
import com.renvofen.jlcam.R
import com.renvofen.jlcam.ui.camera.settings.BottomSettingsDialog
import com.renvofen.jlcam.ui.camera.settings.SettingsAdapter
import com.renvofen.jlcam.ui.camera.settings.preferences.Preference
import com.renvofen.jlcam.ui.camera.settings.preferences.ScreenPreference
import com.renvofen.jlcam.ui.widget.NiceLinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class ScreenPreferenceDialog(context: Context, private val preference: ScreenPreference) :
    BottomSettingsDialog<Any>(context) {
    private val recyclerView get() = findViewById<RecyclerView>(R.id.recyclerView)!!

    /**
     * Returns a fixed 0 because edits leave through the change event, not through a result.
     */
    override fun getResult(): Any {
        return 0
    }

    override fun fullLayout(): Int {
        return FULL_LAYOUT_ALL
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitleByInternal(preference.title)
        // A restore also redraws this sub-menu's rows, then reaches the screen's own listener.
        val settingsAdapter = SettingsAdapter(object : Preference.PreferenceChangeEvent {
            override fun onPreferenceChange(p: Preference, restore: Boolean) {
                if (restore) recyclerView.adapter?.notifyDataSetChanged()
                // With no changeEvent set on the screen preference, the change goes no further.
                preference.changeEvent?.onPreferenceChange(p, restore)
            }
        })
        // toList hands the adapter a new list rather than the preference's own collection.
        settingsAdapter.submitList(preference.preferences.toList())
        recyclerView.adapter = settingsAdapter
        recyclerView.layoutManager = NiceLinearLayoutManager(context)
        hideDoneButton()
    }

    override fun contentLayout(): Int {
        return R.layout.dialog_screen
    }
}
