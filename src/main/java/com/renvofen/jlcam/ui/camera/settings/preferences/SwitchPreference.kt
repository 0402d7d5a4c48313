/*
 * An on/off preference. While setting is false, a click saves the current value in copyChecked
 * before flipping isChecked, so restore returns to the state before that click.
 */
package com.renvofen.jlcam.ui.camera.settings.preferences

class SwitchPreference(val onText: String = "", val offText: String = "", isChecked: Boolean): Preference() {

    private var copyChecked: Boolean = isChecked
    var isChecked: Boolean = isChecked

    override fun restore() {
        super.restore()
        isChecked = copyChecked
        notifyChange(true)
    }

    override fun copy() {
        super.copy()
        copyChecked = isChecked
    }

    /**
     * Checked maps to "0" and unchecked maps to "1".
     */
    override val setValue: String get() {
        return if (isChecked) {
            "0"
        } else {
            "1"
        }
    }

    override fun onClick(viewDelegate: PreferenceViewDelegate) {
        // A click while setting is true changes nothing.
        if (setting) {
            return
        }
        copy()
        isChecked = !isChecked
        super.onClick(viewDelegate)
        notifyChange()
    }
}
