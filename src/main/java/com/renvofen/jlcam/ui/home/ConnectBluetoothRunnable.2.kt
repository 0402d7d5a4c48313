package com.renvofen.jlcam.ui.home

import android.bluetooth.BluetoothGatt
import android.widget.Toast
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.clj.fastble.utils.HexUtil
import com.renvofen.jlcam.R
import com.renvofen.jlcam.ex.logD
import kotlinx.coroutines.launch

//蓝牙连接开启Wifi
internal class ConnectBluetoothRunnable(
    val fragment: ConnectionFragment,
    val bleDevice: BleDevice,
    val msg: String
) : Runnable {
    /**
     * Connects to bleDevice by MAC and, once connected, writes msg to the device. The files'
     * comment above says this write turns on the device's Wi-Fi.
     */
    override fun run() {
        BleManager.getInstance()
            .connect(bleDevice.mac, object : BleGattCallback() {
                override fun onStartConnect() {
                }

                override fun onConnectFail(bleDevice: BleDevice, exception: BleException) {
                    Toast.makeText(fragment.requireContext(), R.string.connect_bluetooth_failed, Toast.LENGTH_SHORT).show();
                    fragment.sendDialog?.dismiss()
                    logD(" 蓝牙连接失败原因" + exception.toString())
                    // The failure coroutine is launched on the fragment's mainScope, so it ends if
                    // that scope is cancelled.
                    fragment.mainScope.launch(block = ConnectBluetoothFailCoroutine(this))
                }

                override fun onConnectSuccess(
                    bleDevice: BleDevice, gatt: BluetoothGatt,
                    status: Int
                ) {
                    logD(
                        " 蓝牙连接成功" + bleDevice.mac + "  "
                                + bleDevice.name
                    )
                    // Writing starts only after the connection succeeds. msg must be a hex string,
                    // so "0A1B" becomes the two bytes 0x0A and 0x1B.
                    BleManager.getInstance()
                        .write(
                            bleDevice, "0000fff0-0000-1000-8000-00805f9b34fb",
                            "0000fff2-0000-1000-8000-00805f9b34fb",
                            HexUtil.hexStringToBytes(msg),
                            ConnectBluetoothWriteCallback(this)
                        )
                }

                override fun onDisConnected(
                    isActiveDisConnected: Boolean,
                    bleDevice: BleDevice, gatt: BluetoothGatt, status: Int
                ) {
                    logD(" 蓝牙连接中断")
                    // A disconnect requested by the app shows no toast; only an unexpected drop is
                    // reported.
                    if (!isActiveDisConnected) {
                        Toast.makeText(fragment.requireContext(), R.string.connect_interrupt, Toast.LENGTH_SHORT).show();
                    }
                    BleManager.getInstance()
                        .disconnectAllDevice()
                    // The shared BleManager is torn down, so any other BLE work must set it up
                    // again before use.
                    BleManager.getInstance().destroy()
                    // Clearing the device and address lets a later selection start from nothing.
                    fragment.currentBleDevice = null
                    fragment.currentAddress = ""
                }
            })
    }
}
