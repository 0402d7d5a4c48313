/*
 * On the main thread, this disconnects all devices, destroys the BLE manager, then clears the
 * fragment's device and address.
 */
package com.renvofen.jlcam.ui.home

import com.clj.fastble.BleManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 连接失败，断开蓝牙连接
 */
suspend fun ConnectionFragment.disconnectOnConnectFail() {
    withContext(Dispatchers.Main) {
        BleManager.getInstance().disconnectAllDevice()
        BleManager.getInstance().destroy()
        currentBleDevice = null
        currentAddress = ""
    }
}
