/*
 * Base class for settings rows. Subclasses keep their own state and override copy() and restore()
 * to save and revert it. They report changes to the optional listener through notifyChange().
 */
package com.renvofen.jlcam.ui.camera.settings.preferences

open class Preference {
    interface PreferenceChangeEvent {
        fun onPreferenceChange(preference: Preference, restore: Boolean)
    }

    open var changeEvent: PreferenceChangeEvent? = null
    var key: String = ""
    open var title: String = ""
    open var summary: String = ""
    open var isClickable: Boolean = false
    open val setValue: String
        get() = ""
    var enable: Boolean = true
    var setting: Boolean = false
    open fun restore() {}

    open fun notifyChange(restore: Boolean = false) {
        // If no listener is set, the change is dropped.
        changeEvent?.onPreferenceChange(this, restore)
    }

    // Saves the current state so that restore() can bring it back.
    open fun copy() {}

    open fun onClick(viewDelegate: PreferenceViewDelegate) {
        viewDelegate.updatePreference(this)
    }
}
