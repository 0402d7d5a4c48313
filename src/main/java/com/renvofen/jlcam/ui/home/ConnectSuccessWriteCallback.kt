/*
 * Handles the result of a BLE write made for ConnectionFragment. On success it disconnects every
 * device, destroys the BLE manager and clears the fragment's current device and address.
 * Separately, it shows a Wi-Fi prompt, waits a second, closes the send dialog and opens the system
 * Wi-Fi settings. On failure it closes the dialog at once, does the same teardown and reset, and
 * shows a send-failed message. Both paths leave currentBleDevice null and currentAddress empty, so
 * the fragment holds no stale connection afterwards.
 */
package com.renvofen.jlcam.ui.home

import android.content.Intent
import android.provider.Settings
import android.widget.Toast

import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.exception.BleException
import com.renvofen.jlcam.R
import com.renvofen.jlcam.ex.logD

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ConnectSuccessWriteCallback(private val connectionFragment: ConnectionFragment) : BleWriteCallback() {

    override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray) {
        // Teardown and the prompt below both run on the fragment's mainScope, so leaving the
        // screen (onDestroy) cancels the prompt before it reaches the gone fragment.
        connectionFragment.mainScope.launch {
            //发送完成后，断开蓝牙连接
            withContext(Dispatchers.Main) {
                BleManager.getInstance().disconnectAllDevice()
                BleManager.getInstance().destroy()
                connectionFragment.currentBleDevice = null
                connectionFragment.currentAddress = ""
            }
        }
        logD(" 蓝牙发送数据成功")
        // 提示连接wifi，稍后打开系统wifi设置页面
        connectionFragment.mainScope.launch {
            Toast.makeText(
                connectionFragment.requireContext(),
                R.string.to_connect_wifi,
                Toast.LENGTH_SHORT
            ).show()
            // The one-second pause gives the toast time to show before the dialog closes and the
            // settings screen covers it.
            delay(1000)
            // sendDialog may be null, and the safe call then skips the dismiss.
            connectionFragment.sendDialog?.dismiss()
            // The activity receives the result under REQUEST_SET_WIFI.
            connectionFragment.requireActivity().startActivityForResult(
                Intent(Settings.ACTION_WIFI_SETTINGS),
                ConnectionFragment.REQUEST_SET_WIFI
            )
        }
    }

    override fun onWriteFailure(exception: BleException) {
        logD(" 蓝牙发送数据失败  ${exception.toString()}")
        // Unlike the success path, the dialog closes at once, before the teardown coroutine runs.
        connectionFragment.sendDialog?.dismiss()
        //发送失败，断开蓝牙连接
        connectionFragment.mainScope.launch {
            withContext(Dispatchers.Main) {
                BleManager.getInstance().disconnectAllDevice()
                BleManager.getInstance().destroy()
                connectionFragment.currentBleDevice = null
                connectionFragment.currentAddress = ""
                Toast.makeText(
                    connectionFragment.requireContext(),
                    R.string.send_failed,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
}
