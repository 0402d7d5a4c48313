/*
 * Handles a device picked in the Bluetooth list dialog. It stops the BLE scan, stores the picked
 * device and address on the fragment, and shows a progress dialog. If the fragment's search has
 * already finished, it connects to that device at once. The dialog's cancel button disconnects
 * every BLE device, destroys the manager and clears the stored choice.
 */
package com.renvofen.jlcam.ui.home

import android.app.ProgressDialog
import android.content.DialogInterface
import com.clj.fastble.BleManager
import com.clj.fastble.data.BleDevice
import com.renvofen.jlcam.R
import com.renvofen.jlcam.ui.widget.BluetoothListDialog

class ActivityResultOpenWifiListener(private val fragment: ConnectionFragment) :
    BluetoothListDialog.OnOpenWifiListener {
    override fun onOpenWifi(name: String?, address: String, bleDevice: BleDevice?) {
        BleManager.getInstance().cancelScan()
        fragment.currentBleDevice = bleDevice
        fragment.currentAddress = address
        // Not cancelable, so the negative button is the only way to close the dialog.
        fragment.sendDialog = ProgressDialog(fragment.requireContext()).apply {
            setCancelable(false)
            setMessage(fragment.getString(R.string.send_bluetooth_instruction))
            setButton(
                DialogInterface.BUTTON_NEGATIVE, fragment.getString(android.R.string.cancel),
                DialogInterface.OnClickListener { dialog, which ->
                    dialog.dismiss()
                    BleManager.getInstance().disconnectAllDevice()
                    BleManager.getInstance().destroy()
                    fragment.currentBleDevice = null
                    fragment.currentAddress = ""
                })
        }
        fragment.sendDialog?.show()
        if (fragment.hasSearchFinished) {
            // A null bleDevice makes this throw NullPointerException.
            fragment.connectBluetoothByDevice(fragment.currentBleDevice ?: throw NullPointerException())
        }
    }
}
