/*
 * Holds a three-way time-lapse mode chosen by position, a time string, and display strings and
 * min/max limits for each mode. A click, unless setting is true, opens TimeLapsePreferenceDialog
 * with this preference and the row's delegate. copy saves position and time; restore puts both
 * back and then calls notifyChange(true).
 */
package com.renvofen.jlcam.ui.camera.settings.preferences

import com.renvofen.jlcam.ui.camera.settings.sub.TimeLapsePreferenceDialog

/**
 * position：0 -> normalTitle，1 -> tlTitle，其他 -> offTitle
 */
class TimeLapsePreference(val normalTitle: String, val normalTitleCaption: String,
                          val tlTitle: String, val tlTitleCaption: String,
                          val offTitle: String, val offTitleCaption: String,
                          var position: Int, var time: String,
                          val normalMin: String, val tlMin: String, val normalMax: String, val tlMax: String): Preference() {

    private var copyPosition: Int = position
    private var copyTime: String = time

    override fun restore() {
        super.restore()
        position = copyPosition
        time = copyTime
        notifyChange(true)
    }

    override fun copy() {
        super.copy()
        copyPosition = position
        copyTime = time
    }

    override fun onClick(viewDelegate: PreferenceViewDelegate) {
        if (setting) {
            return
        }
        val context = viewDelegate.view.context
        TimeLapsePreferenceDialog(context, this, viewDelegate).show()
    }

    /**
     * The stored backing value is never read. The summary follows position, e.g. position 2 or -1
     * gives offTitle.
     */
    override var summary: String = ""
        get() {
            return when (position) {
                0 -> normalTitle
                1 -> tlTitle
                else -> offTitle
            }
        }

    /**
     * Lists copyPosition and copyTime next to the live values.
     */
    override fun toString(): String {
        return "TimeLapsePreference(normalTitle='$normalTitle', normalTitleValue='$normalTitleCaption', tlTitle='$tlTitle', tlTitleValue='$tlTitleCaption', offTitle='$offTitle', offTitleValue='$offTitleCaption', position=$position, time='$time', normalMin='$normalMin', tlMin='$tlMin', normalMax='$normalMax', tlMax='$tlMax', copyPosition=$copyPosition, copyTime='$copyTime')"
    }

}
