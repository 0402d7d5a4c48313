/*
 * Handles the result of one BLE connection that ConnectBluetoothRunnable opens. If the connection
 * succeeds, it writes the runnable's hex message to the fragment's write characteristic. After the
 * write succeeds or fails, and on any disconnect, it shuts down the BLE manager and clears the
 * fragment's current device and address. The callbacks reach the fragment, its mainScope and its
 * sendDialog only through the runnable. A successful write then sends the user to the system Wi-Fi
 * settings, while failures show a toast.
 */
package com.renvofen.jlcam.ui.home

import android.bluetooth.BluetoothGatt
import android.content.Intent
import android.provider.Settings
import android.widget.Toast
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.clj.fastble.utils.HexUtil
import com.renvofen.jlcam.R
import com.renvofen.jlcam.ex.logD
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Keeps only the runnable and reads fragment state and msg through it each time a callback fires;
 * onStartConnect does nothing.
 */
class ConnectBluetoothGattCallback(private val runnable: ConnectBluetoothRunnable) :
    BleGattCallback() {
    override fun onStartConnect() {
    }

    /**
     * A failed connection dismisses the send dialog and leaves cleanup to the fragment's
     * disconnectOnConnectFail on the main thread, so the manager and the fragment fields are not
     * reset here.
     */
    override fun onConnectFail(bleDevice: BleDevice, exception: BleException) {
        Toast.makeText(
            runnable.fragment.requireContext(),
            R.string.connect_bluetooth_failed,
            Toast.LENGTH_SHORT,
        ).show()
        runnable.fragment.sendDialog?.dismiss()
        logD(" 蓝牙连接失败原因${exception.toString()}")
        runnable.fragment.mainScope.launch {
            withContext(Dispatchers.Main) {
                runnable.fragment.disconnectOnConnectFail()
            }
        }
    }

    override fun onConnectSuccess(
        bleDevice: BleDevice,
        gatt: BluetoothGatt,
        status: Int
    ) {
        logD(" 蓝牙连接成功" + bleDevice.mac + "  " + bleDevice.name)
        // HexUtil.hexStringToBytes turns msg into raw bytes, for example "0A1B" into the two bytes
        // 0x0A and 0x1B, before they are written to the fixed service and characteristic UUIDs.
        BleManager.getInstance().write(
            bleDevice,
            ConnectionFragment.BLUETOOTH_SERVICE_UUID,// 服务
            ConnectionFragment.BLUETOOTH_WRITE_UUID,//特征
            HexUtil.hexStringToBytes(runnable.msg),// 16进制字符串转byte[]
            object : BleWriteCallback() {
                // The dialog closes at once and the connection is torn down, so no BLE link
                // remains after this single write.
                override fun onWriteSuccess(
                    current: Int,
                    total: Int,
                    justWrite: ByteArray
                ) {
                    runnable.fragment.sendDialog?.dismiss()
                    runnable.fragment.mainScope.launch {
                        withContext(Dispatchers.Main) {
                            // destroy runs only after disconnectAllDevice has closed every link,
                            // and clearing the two fragment fields means a later attempt starts
                            // with no current device.
                            BleManager.getInstance().disconnectAllDevice()
                            BleManager.getInstance().destroy()
                            runnable.fragment.currentBleDevice = null
                            runnable.fragment.currentAddress = ""
                        }
                    }
                    logD(" 蓝牙发送数据成功")
                    // The delay lets the toast show before the Wi-Fi settings screen covers it;
                    // REQUEST_SET_WIFI is the request code for the result. On mainScope, so leaving
                    // the screen (onDestroy) cancels it before it reaches the gone fragment.
                    runnable.fragment.mainScope.launch {
                        Toast.makeText(
                            runnable.fragment.requireContext(),
                            R.string.to_connect_wifi,
                            Toast.LENGTH_SHORT
                        ).show()
                        delay(1000)
                        runnable.fragment.requireActivity()
                            .startActivityForResult(
                                Intent(Settings.ACTION_WIFI_SETTINGS),
                                ConnectionFragment.REQUEST_SET_WIFI
                            )
                    }
                }

                // The teardown here matches the success path, but the send dialog stays open for
                // one more second after it, while the send-failed toast is showing.
                override fun onWriteFailure(exception: BleException) {
                    logD(" 蓝牙发送数据失败  ${exception.toString()}")
                    runnable.fragment.mainScope.launch {
                        withContext(Dispatchers.Main) {
                            BleManager.getInstance().disconnectAllDevice()
                            BleManager.getInstance().destroy()
                            runnable.fragment.currentBleDevice = null
                            runnable.fragment.currentAddress = ""
                            // This delay runs inside the main-thread block, so it holds back only
                            // the dialog dismissal and does not delay the toast below it.
                            delay(1000)
                            runnable.fragment.sendDialog?.dismiss()
                        }
                    }

                    Toast.makeText(
                        runnable.fragment.requireContext(),
                        R.string.send_failed,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        )
    }

    /**
     * This runs whether the app or the device ended the link. Teardown happens in both cases, and
     * only a disconnect the app did not start (isActiveDisConnected false) shows the interrupt
     * toast.
     */
    override fun onDisConnected(
        isActiveDisConnected: Boolean,
        bleDevice: BleDevice,
        gatt: BluetoothGatt,
        status: Int
    ) {
        BleManager.getInstance().disconnectAllDevice()
        BleManager.getInstance().destroy()
        runnable.fragment.currentBleDevice = null
        runnable.fragment.currentAddress = ""
        if (!isActiveDisConnected)
            Toast.makeText(
                runnable.fragment.requireContext(),
                R.string.connect_interrupt,
                Toast.LENGTH_SHORT
            ).show()

    }

}
