/*
 * Groups child preferences into a nested page: a click opens ScreenPreferenceDialog for this
 * group, and setting changeEvent passes the same listener to every child.
 */
package com.renvofen.jlcam.ui.camera.settings.preferences

import com.renvofen.jlcam.ui.camera.settings.sub.ScreenPreferenceDialog

class ScreenPreference(val preferences: Array<Preference>): Preference() {
    override fun onClick(viewDelegate: PreferenceViewDelegate) {
        val context = viewDelegate.view.context
        ScreenPreferenceDialog(context, this).show()
    }

    override var changeEvent: PreferenceChangeEvent? = null
        set(value) {
            field = value
            preferences.forEach { it.changeEvent = value }
        }
}
