/*
 * Edits an on/off flag and a short value in a dialog that pairs a two-choice list with a text
 * field. Choosing the on entry enables the field. OK saves the old state with copy(), stores the
 * field's state and text, then updates the view and notifies the listener. restore() brings the
 * saved state back and notifies with the restore flag set.
 */
package com.renvofen.jlcam.ui.camera.settings.preferences

import android.content.DialogInterface
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.text.method.DigitsKeyListener
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout

import androidx.appcompat.app.AlertDialog

import com.renvofen.jlcam.R

class EditValuePreference(
    val hint: String, val onText: String,
    val offText: String, toggle: Boolean, value: String
) : Preference() {
    var toggle: Boolean = toggle
    var value: String = value
    /**
     * This is the snapshot used by restore(). It starts equal to the constructor values and is
     * refreshed by copy().
     */
    private var copyToggle: Boolean = this.toggle
    private var copyValue: String = this.value

    // The stored text is ignored; the summary is derived from the current state.
    override var summary: String = ""
        get() = if (toggle) value else offText

    override fun restore() {
        super.restore()
        toggle = copyToggle
        value = copyValue
        notifyChange(true)
    }

    override fun copy() {
        super.copy()
        copyToggle = toggle
        copyValue = value
    }

    /**
     * This is the inverse of the dialog's choice index: on is choice 1 but reports "0".
     */
    override val setValue: String
        get() = if (toggle) "0" else "1"

    override fun onClick(viewDelegate: PreferenceViewDelegate) {
        if (setting) return
        action(viewDelegate)
    }

    private fun action(viewDelegate: PreferenceViewDelegate) {
        val choices: Array<String> = arrayOf(offText, onText)
        val context = viewDelegate.view.context
        val editText = EditText(context)
        // Converts 20 dp to pixels for the field's side margins; for example, a density of 2.0
        // gives 40 px.
        val margin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 20.0f, context.resources.displayMetrics
        ).toInt()
        editText.layoutParams =
            ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                leftMargin = margin
                rightMargin = margin
            }
        editText.setText(value)
        // Caps input at four characters. Together with the OK check below, OK is enabled only when
        // the text has exactly four characters.
        editText.filters = arrayOf(InputFilter.LengthFilter(4))
        editText.hint = hint
        editText.isEnabled = toggle
        // Accepts only the characters in the digits_num_letter_filter string resource and reports
        // the password variation as the input type.
        editText.keyListener = object : DigitsKeyListener() {
            override fun getAcceptedChars(): CharArray = editText.context.resources
                .getString(R.string.digits_num_letter_filter).toCharArray()

            override fun getInputType(): Int = InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val builder: AlertDialog.Builder = AlertDialog.Builder(context)
        builder.setTitle(title)
        val layout = FrameLayout(context)
        layout.addView(editText)
        // button1 is the dialog's positive button. It can only be looked up after show() has built
        // the dialog, so the chain ends with show().
        val okButton = builder.setView(layout).setNegativeButton(android.R.string.cancel, null).setPositiveButton(
            android.R.string.ok
        ) { dialogInterface: DialogInterface, _: Int ->
            copy()
            // The new toggle is taken from whether the field is enabled, which reflects the last
            // choice picked in the list.
            toggle = editText.isEnabled
            value = editText.text.toString()
            viewDelegate.updatePreference(this)
            notifyChange()
            dialogInterface.cancel()
        }.setSingleChoiceItems(choices, if (toggle) 1 else 0) { _, which: Int ->
            editText.isEnabled = which == 1
            // Switching back to off puts the stored value back into a field that was emptied.
            if (which == 0) {
                val text = editText.text
                if (text.isEmpty()) editText.setText(value)
            }
        }.show().findViewById<View>(android.R.id.button1)
        // OK is only enabled once the value has the full length.
        okButton?.let { it.isEnabled = value.length >= 4 }
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                // This check runs on every edit: "123" disables OK and "1234" enables it.
                okButton?.let { it.isEnabled = charSequence.length >= 4 }
            }

            override fun afterTextChanged(editable: Editable) {
            }
        })
    }
}
