package com.renvofen.jlcam.ui.home

import com.clj.fastble.BleManager
import com.clj.fastble.data.BleDevice

/**
 * Carries the target address and the hex payload to one BLE connect-then-write attempt; the
 * callback reads fragment and msg back from it.
 */
//蓝牙连接开启Wifi
class ConnectBluetoothRunnable(
    val fragment: ConnectionFragment,
    private val address: String,
    val msg: String
) : Runnable {
    /**
     * Connects to bleDevice by MAC and, once connected, writes msg to the device, which turns on
     * its Wi-Fi.
     */
    constructor(fragment: ConnectionFragment, bleDevice: BleDevice, msg: String) :
        this(fragment, bleDevice.mac, msg)

    override fun run() {
        // Each run starts a fresh connection with a new callback, so outcomes are reported per
        // attempt.
        BleManager.getInstance().connect(address, ConnectBluetoothGattCallback(this))
    }
}
