package com.renvofen.jlcam.ui.home

import com.renvofen.jlcam.R
import com.renvofen.jlcam.ui.BaseFragment
import kotlinx.android.synthetic.main.frg_settings.view.*

class SettingsFragment : BaseFragment() {
    override fun onViewInit() {
        super.onViewInit()
        // The version shown is fixed text, not read from the package.
        requireView().versionView.text = "1.0.5.20210805"
    }

    override fun layout(): Int {
        return R.layout.frg_settings
    }
}
