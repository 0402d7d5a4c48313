/*
 * Shows timeValue as its summary; assigning summary does not change it.
 */
package com.renvofen.jlcam.ui.camera.settings.preferences

class TimeSetPreference(var timeValue: String) : Preference() {

    override var summary: String = ""
        get() {
            return timeValue
        }

}
