/*
 * Inflates the settings layout and fills its version label with a fixed string.
 */
package com.renvofen.jlcam.ui.home

import com.renvofen.jlcam.R
import com.renvofen.jlcam.ui.BaseFragment
import android.widget.TextView

class SettingsFragment : BaseFragment() {
    override fun onViewInit() {
        super.onViewInit()
        requireView().findViewById<TextView>(R.id.versionView).text = "1.0.5.20210805"
    }

    override fun layout(): Int {
        return R.layout.frg_settings
    }
}
