/*
 * Lets a preference reach its row's View and push new state into it.
 */
package com.renvofen.jlcam.ui.camera.settings.preferences

import android.view.View

interface PreferenceViewDelegate {
    fun updatePreference(preference: Preference)
    val view: View
}
