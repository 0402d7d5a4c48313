/*
 * Lets the user pick one entry in a single-choice dialog and stores that entry's value. Opening
 * the dialog saves the current value with copy(). Picking an entry updates the view, notifies the
 * listener and closes the dialog. restore() reverts to the saved value.
 */
package com.renvofen.jlcam.ui.camera.settings.preferences

import android.content.DialogInterface

import androidx.appcompat.app.AlertDialog

class ListPreference(val entries: Array<Entry>, entryValue: String) : Preference() {
    var entryValue: String = entryValue
    private var copyEntryValue: String = this.entryValue

    // The stored text is ignored; the summary is the name of the selected entry.
    override var summary: String = ""
        get() {
            // If entryValue matches no entry, the index is -1 and the summary is empty.
            val index = findIndexOfValue(entryValue)
            return if (index >= 0) entries[index].name else ""
        }

    override fun restore() {
        super.restore()
        entryValue = copyEntryValue
        notifyChange(true)
    }

    override fun copy() {
        super.copy()
        copyEntryValue = entryValue
    }

    override val setValue: String
        get() = entryValue

    private fun findIndexOfValue(value: String): Int {
        // Scans the entries in order and returns the first whose value matches, so with duplicate
        // values the earlier entry wins.
        for (i in entries.indices) {
            if (entries[i].value == value) {
                return i
            }
        }
        return -1
    }

    override fun onClick(viewDelegate: PreferenceViewDelegate) {
        if (setting) return
        val strings: Array<String> = entries.map { it.name }.toTypedArray()
        copy()
        AlertDialog.Builder(viewDelegate.view.context).setTitle(title).setNegativeButton(
            android.R.string.cancel,
            null
        ).setSingleChoiceItems(strings, findIndexOfValue(entryValue)) { di: DialogInterface, i: Int ->
            entryValue = entries[i].value
            // The base onClick updates the view for this preference through the delegate.
            super.onClick(viewDelegate)
            notifyChange()
            di.cancel()
        }.show()
    }
}
