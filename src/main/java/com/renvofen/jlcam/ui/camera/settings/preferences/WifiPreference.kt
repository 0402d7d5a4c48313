/*
 * Holds the Wi-Fi name and password with their length limits. A click opens WifiPreferencesDialog
 * with this preference plus fixedStart and fixedEnd, which are both -1 when not given.
 */
package com.renvofen.jlcam.ui.camera.settings.preferences

import com.renvofen.jlcam.ui.camera.settings.sub.WifiPreferencesDialog

class WifiPreference(var ssid: String, var password: String,
                     val ssidMinLength: Int, val ssidMaxLength: Int,
                     val passMinLength: Int, val passMaxLength: Int,
                     val fixedStart: Int = -1, val fixedEnd: Int = -1) : Preference() {

    override fun onClick(viewDelegate: PreferenceViewDelegate) {
        val context = viewDelegate.view.context
        WifiPreferencesDialog(context, this, fixedStart, fixedEnd).show()
    }
}
