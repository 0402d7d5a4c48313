/*
 * Shows a dialog with the title and message and notifies the change listener only when OK is
 * pressed; cancel closes it with no change. setValue is always "0".
 */
package com.renvofen.jlcam.ui.camera.settings.preferences

import androidx.appcompat.app.AlertDialog

open class ConfirmDialogPreference(val msg: String) : Preference() {
    override val setValue: String
        get() = "0"

    override fun onClick(viewDelegate: PreferenceViewDelegate) {
        if (setting) return
        AlertDialog.Builder(viewDelegate.view.context)
            .setTitle(title)
            .setMessage(msg)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(
                android.R.string.ok
            ) { _, _ -> notifyChange() }
            .show()
    }
}
