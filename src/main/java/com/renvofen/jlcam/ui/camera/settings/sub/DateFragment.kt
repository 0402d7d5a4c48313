/*
 * Gives the base fragment its layout resource and adds no other behavior.
 */
package com.renvofen.jlcam.ui.camera.settings.sub

import com.renvofen.jlcam.R
import com.renvofen.jlcam.ui.BaseFragment

class DateFragment : BaseFragment() {
    override fun layout(): Int {
        return R.layout.frg_sub_settings
    }
}
