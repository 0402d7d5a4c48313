/*
 * Reacts to a device chosen in the Bluetooth list dialog. It stops scanning, records the address
 * and device on the fragment, and shows a progress dialog that only its cancel button can close.
 * If the fragment reports that its search has finished, it connects to the recorded device right
 * away. Cancelling first clears the recorded choice, then dismisses the dialog, disconnects every
 * device and destroys the BLE manager.
 */
package com.renvofen.jlcam.ui.home

import android.app.ProgressDialog
import android.content.DialogInterface
import com.clj.fastble.BleManager
import com.clj.fastble.data.BleDevice
import com.renvofen.jlcam.R
import com.renvofen.jlcam.ui.widget.BluetoothListDialog

class SearchBluetoothOpenWifiListener(private val fragment: ConnectionFragment) :
    BluetoothListDialog.OnOpenWifiListener {
    override fun onOpenWifi(name: String?, address: String, bleDevice: BleDevice?) {
        BleManager.getInstance().cancelScan()
        fragment.currentAddress = address
        fragment.currentBleDevice = bleDevice
        fragment.sendDialog = ProgressDialog(fragment.requireContext()).apply {
            setCancelable(false)
            setMessage(fragment.getString(R.string.send_bluetooth_instruction))
            setButton(
                DialogInterface.BUTTON_NEGATIVE,
                fragment.getString(android.R.string.cancel),
                DialogInterface.OnClickListener { dialog, which ->
                    fragment.currentBleDevice = null
                    fragment.currentAddress = ""
                    dialog.dismiss()
                    BleManager.getInstance().disconnectAllDevice()
                    BleManager.getInstance().destroy()
                })
        }
        fragment.sendDialog?.show()
        if (fragment.hasSearchFinished) {
            // A null bleDevice from the list ends here as a NullPointerException.
            fragment.connectBluetoothByDevice(fragment.currentBleDevice ?: throw NullPointerException()
            )
        }

    }
}
