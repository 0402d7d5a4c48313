/*
 * Holds an on/off flag and start and stop times. When on, the summary shows "start - stop"; when
 * off, it shows the off text. A click opens a separate period dialog, which is given the view
 * delegate and this preference. copy() and restore() save and bring back all three fields, and
 * restore() notifies with the restore flag set.
 */
package com.renvofen.jlcam.ui.camera.settings.preferences

import com.renvofen.jlcam.ui.camera.settings.sub.PeriodPreferenceDialog

class PeriodPreference(
    val onText: String,
    val offText: String,
    toggle: Boolean,
    val timeStartTitle: String,
    val timeStopTitle: String,
    timeStart: String,
    timeStop: String
) : Preference() {
    var toggle: Boolean = toggle
    var timeStart: String = timeStart
    var timeStop: String = timeStop
    private var copyToggle: Boolean = this.toggle
    private var copyTimeStart: String = this.timeStart
    private var copyTimeStop: String = this.timeStop

    // The stored text is ignored; the summary shows the period or the off text.
    override var summary: String = ""
        get() = if (toggle) "$timeStart - $timeStop" else offText

    override fun onClick(viewDelegate: PreferenceViewDelegate) {
        // No dialog opens while setting is true.
        if (setting) return
        PeriodPreferenceDialog(viewDelegate.view.context, viewDelegate, this).show()
    }

    override fun copy() {
        super.copy()
        copyToggle = toggle
        copyTimeStart = timeStart
        copyTimeStop = timeStop
    }

    override fun restore() {
        super.restore()
        toggle = copyToggle
        timeStart = copyTimeStart
        timeStop = copyTimeStop
        notifyChange(true)
    }
}
