/*
 * Shows a modal dialog for editing a WifiPreference's SSID and password. When fixedStart is set,
 * the SSID is split once at construction into an editable head and a fixed tail, and the tail is
 * shown beside the field. show() builds the view, caps lengths as the user types, and on OK checks
 * the minimum and maximum lengths. If they pass, it writes head plus tail and the password back to
 * the preference and calls notifyChange. The OK button stays disabled and dimmed until both fields
 * hold text, and both text watchers refresh that state on every edit.
 */
package com.renvofen.jlcam.ui.camera.settings.sub

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.renvofen.jlcam.R
import com.renvofen.jlcam.ui.camera.settings.preferences.WifiPreference

/**
 * Each show() call inflates a fresh view and dialog, so the only lasting state is the two split
 * strings computed at construction. fixedStart must lie within the SSID's length, or substring
 * throws.
 */
class WifiPreferencesDialog(
    private val context: Context,
    private val preference: WifiPreference,
    private val fixedStart: Int = -1,
    private val fixedEnd: Int = -1
) {

    /**
     * Editable head of the SSID. It is empty when fixedStart is -1 or 0, and in that case the
     * whole SSID is edited in one field.
     */
    private var changeStr = ""
    /**
     * Fixed tail of the SSID. For example, SSID "Cam_1234" with fixedStart 4 gives head "Cam_" and
     * tail "1234".
     */
    private var unchangeableStr = ""

    init {
        // Split the SSID into an editable head and a fixed tail starting at fixedStart
        changeStr = if (fixedStart != -1) preference.ssid.substring(0, fixedStart) else ""
        unchangeableStr = if (fixedStart != -1) preference.ssid.substring(
            fixedStart,
            preference.ssid.length
        ) else ""
    }

    /**
     * Replaces every space with an underscore and leaves other characters alone, so "my cam"
     * becomes "my_cam".
     */
    private fun formatSSID(ssid: String): String {
        return ssid.replace(" ", "_")
    }

    fun show() {
        // Declared before the listeners and assigned only at the end, so the click handlers reach
        // the shown dialog through this captured variable. Before then, the null-safe calls do
        // nothing.
        var dialog: AlertDialog? = null
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_wifi_preferences, null)
        val okButton = view.findViewById<View>(R.id.okButton)
        val cancelButton = view.findViewById<View>(R.id.cancelButton)
        val nameValue = view.findViewById<EditText>(R.id.wifiNameValueView)
        val nameUnchangeable = view.findViewById<TextView>(R.id.wifiNameUnchangeable)
        val passwordValue = view.findViewById<EditText>(R.id.passwordValueView)

        // The tail label is shown only when a head exists. Otherwise the field gets weight 1 so it
        // fills the row left by the hidden label.
        if (changeStr.isNotEmpty()) {
            nameUnchangeable.visibility = View.VISIBLE
            nameValue.setText(changeStr)
            nameUnchangeable.text = unchangeableStr
        } else {
            nameUnchangeable.visibility = View.GONE
            nameValue.setText(preference.ssid)
            val layoutParam = nameValue.layoutParams
            (layoutParam as LinearLayout.LayoutParams).weight = 1F
            nameValue.layoutParams = layoutParam
        }
        passwordValue.setText(preference.password)


        // LengthFilter caps each field on its own. For the SSID it does not count the tail, which
        // the name watcher accounts for.
        if (preference.ssidMaxLength != -1)
            nameValue.filters =
                arrayOf<InputFilter>(InputFilter.LengthFilter(preference.ssidMaxLength))

        if (preference.passMaxLength != -1)
            passwordValue.filters =
                arrayOf<InputFilter>(InputFilter.LengthFilter(preference.passMaxLength))

        // Shared by both watchers and recomputed from both fields on every edit, so one empty
        // field keeps OK disabled.
        var enableOkButton = nameValue.text.isNotEmpty() && passwordValue.text.isNotEmpty()

        okButton.isEnabled = enableOkButton
        okButton.alpha = if (enableOkButton) 1F else 0.5F

        cancelButton.setOnClickListener {
            dialog?.cancel()
        }
        okButton.setOnClickListener {
            var inputSsid = nameValue.text.toString()
            var inputPassword = passwordValue.text.toString()
            // The checks run in order and only the first failing one reports. Each failure shows a
            // toast and closes the dialog without saving. The SSID limits are checked against the
            // editable part only, not the appended tail; a maximum of -1 is no cap.
            if (inputSsid.length < preference.ssidMinLength) {
                val msg = String.format(
                    context.getString(R.string.preference_wifi_ssid_min_length_tip),
                    preference.ssidMinLength
                )
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                dialog?.cancel()
                return@setOnClickListener
            } else if (preference.ssidMaxLength != -1 && inputSsid.length > preference.ssidMaxLength) {
                val msg = String.format(
                    context.getString(R.string.preference_wifi_ssid_max_length_tip),
                    preference.ssidMaxLength
                )
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                dialog?.cancel()
                return@setOnClickListener
            } else if (inputPassword.length < preference.passMinLength) {
                val msg = String.format(
                    context.getString(R.string.preference_wifi_password_min_length_tip),
                    preference.passMinLength
                )
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                dialog?.cancel()
                return@setOnClickListener
            } else if (preference.passMaxLength != -1 && inputPassword.length > preference.passMaxLength) {
                val msg = String.format(
                    context.getString(R.string.preference_wifi_password_max_length_tip),
                    preference.passMaxLength
                )
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                dialog?.cancel()
                return@setOnClickListener
            }
            preference.copy()
            // The saved SSID joins the typed head with the label's current text, not with
            // unchangeableStr.
            preference.ssid = "$inputSsid${nameUnchangeable.text}"
            preference.password = inputPassword
            preference.notifyChange()
            dialog?.cancel()
        }

        val nameTextWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // Keeps head plus tail within ssidMaxLength. With a maximum of 10 and a tail of
            // "1234", the head is cut to 6 characters and the cursor moves to its end. A maximum of
            // -1 is no cap.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val nameChangeable = s.toString()
                val prefixSize = unchangeableStr.length
                // prefixSize and suffixSize both hold the tail length. The prefixSize > 0 test
                // below only checks whether a tail exists.
                val suffixSize = unchangeableStr.length
                val size = nameChangeable.length + suffixSize
                if (preference.ssidMaxLength != -1 && size > preference.ssidMaxLength) {
                    if (prefixSize > 0) {
                        if (nameChangeable.length > preference.ssidMaxLength - suffixSize) {
                            val newChangeable = nameChangeable.substring(
                                0, preference.ssidMaxLength - suffixSize
                            )
                            // setText re-enters this watcher. The shortened text is within the
                            // cap, so the second pass cuts nothing and the recursion ends.
                            nameValue.setText(newChangeable)
                        }
                    } else {
                        val newChangeable = nameChangeable.substring(
                            0, preference.ssidMaxLength
                        )
                        // With no tail the whole field is cut to ssidMaxLength. For example, a
                        // maximum of 8 turns "CameraWifi" into "CameraWi".
                        nameValue.setText(newChangeable)
                    }
                    // setText puts the cursor at the start, so focus is kept and the cursor is
                    // moved back to the end for further typing.
                    nameValue.requestFocus()
                    nameValue.setSelection(nameValue.text.length)
                }
                // Runs on every name edit, including the re-entered pass after a cut, so the
                // button reflects the final text.
                enableOkButton = nameValue.text.isNotEmpty() && passwordValue.text.isNotEmpty()
                okButton.isEnabled = enableOkButton
                okButton.alpha = if (enableOkButton) 1F else 0.5F
            }

            override fun afterTextChanged(s: Editable?) {}

        }

        // Watches only the password field and refreshes the OK button the same way the name
        // watcher does.
        val textChangeListener = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                enableOkButton = nameValue.text.isNotEmpty() && passwordValue.text.isNotEmpty()
                okButton.isEnabled = enableOkButton
                okButton.alpha = if (enableOkButton) 1F else 0.5F
            }

            override fun afterTextChanged(s: Editable?) {}

        }
        nameValue.addTextChangedListener(nameTextWatcher)
        passwordValue.addTextChangedListener(textChangeListener)

        // setCancelable(false) blocks dismissal by back-press and outside touch, so the dialog
        // closes only through OK or Cancel.
        dialog = AlertDialog.Builder(context)
            .setView(view)
            .setCancelable(false)
            .show()

    }
}
